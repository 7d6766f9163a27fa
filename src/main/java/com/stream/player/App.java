/*
 * Prepares the process before other components run. Attachment installs multidex and hands the
 * framework a context whose configuration copies the base one but fixes font scale at 1.0.
 * Creation then registers Conscrypt as the first security provider.
 */
package com.stream.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.security.Security;

import org.conscrypt.Conscrypt;

public class App extends MultiDexApplication {

    private static final String TAG = "App";

    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(base);
        // 强制字体 scale 为 1.0，忽略系统字体缩放
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        Context fixedContext = base.createConfigurationContext(config);
        super.attachBaseContext(fixedContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 将 Conscrypt 注册为最高优先级的安全提供程序
        try {
            // Position 1 is the top priority, so later provider lookups prefer Conscrypt; a
            // failure is only logged and startup continues.
            Security.insertProviderAt(Conscrypt.newProvider(), 1);
            Log.i(TAG, "Conscrypt 注册成功");
        } catch (Exception e) {
            Log.w(TAG, "Conscrypt 注册失败: " + e.getMessage());
        }
    }
}
