package com.jalrevo.ime.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 极简 JSON：q() 转义成 JSON 字符串；parse() 得 Map/List/String/Number(Long|Double)/Boolean/null。 */
public final class Json {
    private final String s; private int i;
    private Json(String s) { this.s = s; }

    public static String q(String v) {
        if (v == null) return "null";
        StringBuilder b = new StringBuilder(v.length() + 2).append('"');
        for (int k = 0; k < v.length(); k++) {
            char c = v.charAt(k);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default: if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** 解析整段 JSON；格式错抛 IllegalArgumentException */
    public static Object parse(String s) {
        Json j = new Json(s); Object v = j.val(); j.ws();
        if (j.i < s.length()) throw j.err();
        return v;
    }

    private IllegalArgumentException err() { return new IllegalArgumentException("bad json at " + i); }
    private void ws() { while (i < s.length() && s.charAt(i) <= ' ') i++; }
    private char peek() { ws(); if (i >= s.length()) throw err(); return s.charAt(i); }

    private Object val() {
        char c = peek();
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>(); i++;
            if (peek() == '}') { i++; return m; }
            for (;;) {
                if (peek() != '"') throw err();
                String k = str(); if (peek() != ':') throw err(); i++;
                m.put(k, val());
                c = peek(); i++;
                if (c == '}') return m; if (c != ',') throw err();
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>(); i++;
            if (peek() == ']') { i++; return l; }
            for (;;) {
                l.add(val());
                c = peek(); i++;
                if (c == ']') return l; if (c != ',') throw err();
            }
        }
        if (c == '"') return str();
        if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
        if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
        if (s.startsWith("null", i)) { i += 4; return null; }
        int st = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(st, i);
        try {
            if (n.matches("-?\\d{1,18}")) return Long.parseLong(n);
            return Double.parseDouble(n);
        } catch (NumberFormatException e) { i = st; throw err(); }
    }

    private String str() {
        StringBuilder b = new StringBuilder(); i++;
        for (;;) {
            if (i >= s.length()) throw err();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            if (i >= s.length()) throw err();
            char e = s.charAt(i++);
            switch (e) {
                case 'n': b.append('\n'); break; case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break; case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': if (i + 4 > s.length()) throw err();
                    try { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); } catch (NumberFormatException x) { throw err(); }
                    i += 4; break;
                default: b.append(e); // \" \\ \/
            }
        }
    }
}
