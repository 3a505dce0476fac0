// Stand-in for ARCore's com.google.ar.core.ArCoreApk: the stand-in ARCore is always installed.
package com.google.ar.core;

import android.app.Activity;

import com.google.ar.core.exceptions.UnavailableException;

public class ArCoreApk {
    public enum InstallStatus {
        INSTALLED, INSTALL_REQUESTED
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall) throws UnavailableException {
        // Ignores its arguments, unlike ARCore, which may prompt an install.
        return InstallStatus.INSTALLED;
    }
}
