package io.pridevo.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (not a test of the jobs; not in the default test run):
 *   mvn -q -B test -Dtest=AppStart
 * Robolectric creates MyApplication from the manifest; this starts the launcher's activity (the
 * splash), runs the main looper until the main screen shows its list, prints the texts on screen
 * and writes target/app-start.png. The screenshot needs Robolectric's native graphics, which it
 * ships for x86_64 only: add -Drobolectric.graphicsMode=NATIVE there.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // On a device the system starts the manifest's providers before the application runs.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());

        Activity splash = AppRun.launch(AppRun.launcherIntent()).get();
        print(splash);

        Intent next = AppRun.awaitStarted(splash, 20_000);
        if (next == null) {
            throw new IllegalStateException("The splash opened no screen: " + AppRun.texts(splash.getWindow().getDecorView()));
        }
        Activity main = AppRun.launch(next).get();
        ListView list = main.findViewById(R.id.appListView);
        AppRun.idleUntil(() -> list.getCount() > 0, 20_000);
        print(main);

        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("Screenshot: skipped (add -Drobolectric.graphicsMode=NATIVE on x86_64)");
            return;
        }
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(Activity activity) {
        System.out.println(activity.getClass().getSimpleName() + ": " + AppRun.texts(activity.getWindow().getDecorView()));
    }
}
