package com.syrorex.webapp;

import com.syrorex.webapp.activity.WebActivity;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * One external storage folder for every test: the app's FileProvider keeps the roots it first saw,
 * and on a device the public folders lie inside external storage.
 */
public class TestStorage {
    public static final File ROOT = new File("target/test-storage").getAbsoluteFile();

    public static WebActivity webActivity() {
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(ROOT.toPath());
        return WebScreenTest.webActivity(null);
    }
}
