package com.jalrevo.ime;

/**
 * 最小 R：只含 strings / mipmap / xml 资源 ID。
 */
public final class R {
    public static final class string {
        public static final int app_name = 0x7f020000;   // 应用名
        public static final int ime_name = 0x7f020001;   // 输入法名
        public static final int sub_en   = 0x7f020002;   // 字母模式
        public static final int sub_zh   = 0x7f020003;   // 中文模式
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }
    public static final class xml {
        public static final int method = 0x7f030000;
    }
}
