package com.jalrevo.ime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.util.Log;

/**
 * 更新安装的回报（UPD_STATUS，Upd 提交会话时的 PendingIntent）和本包被替换后
 * （MY_PACKAGE_REPLACED）：刚点过"立即安装"就重新打开个人中心。
 */
public final class UpdReceiver extends BroadcastReceiver {

    static final String ACT = "com.jalrevo.ime.UPD_STATUS";
    /** 设定页在前台时不自动安装 */
    static volatile boolean uiFront;

    @Override public void onReceive(Context c, Intent it) {
        String a = it.getAction();
        if (ACT.equals(a)) {
            int st = it.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {     // 系统要用户确认
                Intent confirm = it.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try { c.startActivity(confirm); } catch (Exception e) { Log.w("MileUpd", "confirm " + e); }
                }
                return;
            }
            Upd.installing = false;
            if (st == PackageInstaller.STATUS_SUCCESS) Upd.clear(c);
            else {
                Log.w("MileUpd", "install " + st + " " + it.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // 用户取消的保留安装包；其余（包坏、冲突、空间不足）删掉，下次检查重下
                if (st != PackageInstaller.STATUS_FAILURE_ABORTED) Upd.clear(c);
            }
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) {
            SharedPreferences p = Upd.sp(c);
            long t = p.getLong("upd_reopen", 0);
            p.edit().remove("upd_reopen").apply();
            Upd.clear(c);
            // 5 分钟内点过"立即安装"：装完回到个人中心
            if (System.currentTimeMillis() - t < 5 * 60_000L)
                c.startActivity(new Intent(c, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
