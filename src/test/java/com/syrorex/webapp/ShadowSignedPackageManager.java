/*
 * Shadow for the framework package manager. Its getPackageInfo returns Robolectric's usual answer,
 * but when that carries no signatures it adds one fixed four-byte Signature, so callers that read
 * info.signatures get a one-element array rather than null.
 */
package com.syrorex.webapp;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part: an installed app has a signing certificate, which Robolectric leaves out.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowSignedPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        PackageInfo info = super.getPackageInfo(packageName, flags);
        // A package that already has its own signatures is returned unchanged.
        if (info.signatures == null) {
            info.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        }
        return info;
    }
}
