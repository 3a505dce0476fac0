/*
 * Static helpers for the SDK: random ids and floats, device checks for AR support, emulators and
 * root, a debugger check, and posting work to the main thread. isRooted builds on isEmulator, and
 * PrideVoSDK passes its stored Android ID into it on each foreground start.
 */
package io.pridevo.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Random;
import java.util.UUID;

public class Utils {
    public static String uuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Needs API 24 (Android N) or higher and OpenGL ES 3.0 or above; a version string of 3.1
     * parses to 3.1 and passes, while 2.0 fails.
     */
    public static boolean isArCompatible(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }

        final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final String openGlVersionString = am.getDeviceConfigurationInfo().getGlEsVersion();

        return !(Double.parseDouble(openGlVersionString) < 3.0);
    }

    /**
     * A null Android ID alone is enough to count as an emulator.
     */
    public static boolean isEmulator(final String androidId) {
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT) || androidId == null;
    }

    // Usually on emulator Android ID is null
    // That is not a threat
    public static boolean isRooted(final String androidId) {
        final boolean isEmulator = isEmulator(androidId);
        final String buildTags = Build.TAGS;

        // test-keys in the build tags counts only on a non-emulator, while the Superuser.apk check
        // below applies on emulators too.
        if (!isEmulator && (buildTags != null) && buildTags.contains("test-keys")) {
            return true;
        }

        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        final File file = new File("/system/xbin/su");

        // The su binary likewise counts only when the device is not taken for an emulator.
        return !isEmulator && file.exists();
    }

    public static boolean isDebuggerAttached() {
        // True when a debugger is attached or the process is waiting for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public static float randomFloat(float min, float max) {
        // nextFloat lies in [0, 1), so min 2 and max 5 give values from 2 up to but not including
        // 5; a new Random is created on each call.
        return min + (new Random().nextFloat() * (max - min));
    }

    public static void runOnUiThread(final Runnable action) {
        // Always queues the action on the main looper, even when called from the main thread, so
        // it runs after the current work rather than inline.
        new Handler(Looper.getMainLooper()).post(action);
    }
}
