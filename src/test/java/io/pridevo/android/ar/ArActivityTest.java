/*
 * Drives ArActivity under Robolectric through its start, the camera permission, model placement,
 * sharing and the failure paths. setUp makes the shadow ActivityManager report a GL ES version and
 * an amount of free memory that the screen accepts. Tests then change these values through
 * setGlEsVersion and setAvailableMemory to reach the incompatible-device and low-memory branches.
 * component() fetches real components from ComponentService, and start() builds a fresh, fully
 * set-up screen with that component as an extra. Waits go through AppRun.idleUntil, whose boolean
 * result the tests assert. The ArAdapter, found through the fragment's tag, exposes the scene view
 * and the placed model nodes.
 */
package io.pridevo.android.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.ar.sceneform.ArSceneView;
import com.parse.boltsinternal.Task;

import io.pridevo.android.AppRun;
import io.pridevo.android.R;
import io.pridevo.android.presentation.ar.ArActivity;
import io.pridevo.android.providers.GenericFileProvider;
import io.pridevo.sdk.ar.ArAdapter;
import io.pridevo.sdk.ar.ArFragment;
import io.pridevo.sdk.ar.ComponentModelNode;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.services.ComponentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * The AR screen (jobs 7 and 9) as the main screen opens it, on the sample backend and the AR stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ArActivityTest {

    /**
     * Set in setUp. Camera grants go through shadowOf(mApp), so they apply to the application the
     * activity checks.
     */
    private Application mApp;
    /**
     * The helpers change what this shadow reports. Changing it mid-test, as the low-memory test
     * does, changes what the running screen reads afterwards.
     */
    private ActivityManager mActivityManager;

    @Before
    public void setUp() {
        // The host's part: Robolectric's device reports GL ES 0.0 and no free memory unless told.
        mApp = RuntimeEnvironment.getApplication();
        mActivityManager = mApp.getSystemService(ActivityManager.class);
        // 0x30000 passes the screen's compatibility check.
        // closesWithoutComponentOrOnAnIncompatibleDevice lowers it to 0x20000 to make the check
        // fail.
        setGlEsVersion(0x30000);
        // 2L << 30 is 2 GiB free out of the 4 GiB total that setAvailableMemory sets; the
        // low-memory test drops this to 100 MiB.
        setAvailableMemory(2L << 30);
    }

    @Test
    public void placesTheComponentModelOnTheFirstPlane() {
        // No camera permission is granted before the start, so the screen asks for it, and no
        // session exists until the permission is granted.
        ActivityController<ArActivity> controller = start(component("comp_chair"));
        ArActivity activity = controller.get();
        ArAdapter adapter = adapter(activity);

        // The session waits for the camera permission the screen asks for.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(adapter.getArSceneView().getSession());
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // After the grant, the screen is paused and resumed so that onResume runs again with the
        // permission in place; only then is a session expected.
        controller.pause().resume();
        assertNotNull(adapter.getArSceneView().getSession());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.arHelpMessageContainer).getVisibility());
        assertEquals(activity.getString(R.string.ar_scan_environment_help_message),
                ((TextView) activity.findViewById(R.id.arHelpMessage)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plane_discovery_instruction_layout).getVisibility());

        View progress = activity.findViewById(R.id.progressIndicator);
        // The progress indicator shows while the model loads after a plane is found. At that point
        // the plane-discovery hint is already hidden, but no model node exists yet.
        assertTrue(AppRun.idleUntil(() -> progress.getVisibility() == View.VISIBLE, 5_000));
        assertEquals(View.GONE, activity.findViewById(R.id.plane_discovery_instruction_layout).getVisibility());
        assertTrue(adapter.getComponentModels().isEmpty());

        // Loading the model takes the longest, hence the larger limit. The loaded glTF is also
        // expected to be cached under local-cache/models in the app's files.
        assertTrue(AppRun.idleUntil(() -> !adapter.getComponentModels().isEmpty(), 20_000));
        ComponentModelNode node = adapter.getComponentModels().get(0);
        assertEquals("comp_chair", node.getComponent().getObjectId());
        assertNotNull(node.getContentNode().getRenderable());
        assertNotNull(node.getParent());
        assertTrue(new File(mApp.getFilesDir(), "local-cache/models/chair.gltf").isFile());
        assertEquals(View.GONE, progress.getVisibility());
        // The selected model shows the place-product help; one plane places one model.
        assertEquals(activity.getString(R.string.ar_place_product_help_message),
                ((TextView) activity.findViewById(R.id.arHelpMessage)).getText().toString());
        // A condition that never holds makes idleUntil run for its whole timeout. This gives
        // further plane updates the chance to place a second model; the count must stay at 1.
        AppRun.idleUntil(() -> false, 500);
        assertEquals(1, adapter.getComponentModels().size());
    }

    @Test
    public void sharesAScreenshotAndOpensTheProductLink() throws Exception {
        // startPlaced grants the camera and waits until a model is placed, so sharing is tested on
        // a live scene.
        ArActivity activity = startPlaced(component("comp_chair"));
        ArSceneView sceneView = adapter(activity).getArSceneView();

        activity.findViewById(R.id.arShareButton).performClick();
        // The share button starts a chooser that wraps an ACTION_SEND of an image, with read
        // permission granted on its URI.
        Intent chooser = AppRun.awaitStarted(activity, 5_000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("io.pridevo.deberen.GenericFileProvider", uri.getAuthority());
        // The provider resolves the URI to the JPEG in the app's files.
        Robolectric.buildContentProvider(GenericFileProvider.class).create(activity.getPackageManager()
                .resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA));
        // The provider is created from its manifest entry, resolved by authority, so that
        // openInputStream can reach it. The bytes 0xFF 0xD8 are the JPEG start-of-image marker.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        // This is the file behind the URI. Decoding only its bounds checks that the screenshot has
        // the scene view's size without loading any pixels.
        File file = new File(activity.getFilesDir(), "screenshot-ar.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        assertEquals(sceneView.getWidth(), size.outWidth);
        assertEquals(sceneView.getHeight(), size.outHeight);

        // Product info still opens the component's link after its model is placed.
        activity.findViewById(R.id.productInfoButton).performClick();
        // The product link opens as an ACTION_VIEW on the component's product URL.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://shop.pridevo.example/products/ch-100"), view.getData());
    }

    @Test
    public void closesWithoutComponentOrOnAnIncompatibleDevice() {
        // Without EXTRA_COMPONENT, the screen shows a toast and finishes during setup.
        ArActivity activity = start(null).get();
        assertEquals(activity.getString(R.string.product_is_null), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // With a lower GL ES version, the same start fails the compatibility check instead and
        // shows its own toast.
        setGlEsVersion(0x20000);
        activity = start(component("comp_chair")).get();
        assertEquals(activity.getString(R.string.sceneform_incompatible_message), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedCameraPermissionAsksForSettingsThenCloses() {
        // Calling onRequestPermissionsResult directly plays a denial of the camera request without
        // a real prompt.
        ArActivity activity = start(component("comp_chair")).get();
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Add camera permission via Settings?", message(dialog));
        dialog.dismiss();
        // Dismissing the dialog is what finishes the screen; the wait gives the dismissal's
        // callback time to run.
        assertTrue(AppRun.idleUntil(activity::isFinishing, 1_000));
    }

    @Test
    public void showsAnErrorWhenTheModelFailsToLoad() {
        ComponentEntity lamp = component("comp_lamp");
        // A model path with no file behind it makes loading fail.
        lamp.put("androidModelFilePath", "models/missing.glb");
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ArActivity activity = start(lamp).get();
        // Without a product link there is no product-info button.
        assertEquals(View.GONE, activity.findViewById(R.id.productInfoButton).getVisibility());

        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 20_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The app's manifest is not debuggable: a release build shows the generic message.
        assertEquals(activity.getString(R.string.error_something_goes_wrong), message(dialog));
        // The load failure hides the progress indicator and places nothing, and the screen stays
        // open.
        assertEquals(View.GONE, activity.findViewById(R.id.progressIndicator).getVisibility());
        assertTrue(adapter(activity).getComponentModels().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closesAfterTheCriticalErrorOnLowMemory() {
        ArActivity activity = startPlaced(component("comp_chair"));
        // Dropping the free memory after the model is placed makes the screen raise its critical
        // low-memory error.
        setAvailableMemory(100L << 20);

        // The dialog's message is the low-memory text with a "Critical error: " prefix. Unlike the
        // load error, dismissing this dialog finishes the activity.
        assertTrue(AppRun.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 2_000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Critical error: " + activity.getString(R.string.sdk_error_ar_low_memory),
                message(dialog));
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        // Runs for the whole timeout, so the dismissal's callback can finish the activity.
        AppRun.idleUntil(() -> false, 100);
        assertTrue(activity.isFinishing());
    }

    /* Helpers */

    private void setGlEsVersion(int version) {
        // Replaces the device configuration that the shadow reports; the screen reads it when it
        // checks compatibility at start.
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        shadowOf(mActivityManager).setDeviceConfigurationInfo(info);
    }

    private void setAvailableMemory(long bytes) {
        // availMem is the value the tests vary; totalMem stays at 4 GiB (4L << 30).
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        info.totalMem = 4L << 30;
        shadowOf(mActivityManager).setMemoryInfo(info);
    }

    private static ComponentEntity component(String id) {
        // Fetches the component through the SDK service and waits for its task. A missing
        // component fails the test here instead of starting the screen with null.
        Task<ComponentEntity> task = ComponentService.getInstance().obtainComponentById(id);
        assertTrue(AppRun.idleUntil(task::isCompleted, 10_000));
        assertNotNull(task.getResult());
        return task.getResult();
    }

    private static ActivityController<ArActivity> start(ComponentEntity component) {
        // setup() takes the activity through create, start and resume. For null, the extra is left
        // out so that the missing-component path can be tested.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArActivity.class);
        if (component != null) {
            intent.putExtra(ArActivity.EXTRA_COMPONENT, component);
        }
        return Robolectric.buildActivity(ArActivity.class, intent).setup();
    }

    private ArActivity startPlaced(ComponentEntity component) {
        // Granting the permission before the start lets the session open on the first resume. The
        // wait returns once the first model is placed.
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ArActivity activity = start(component).get();
        assertTrue(AppRun.idleUntil(() -> !adapter(activity).getComponentModels().isEmpty(), 20_000));
        return activity;
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the view that holds the dialog's message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ArAdapter adapter(ArActivity activity) {
        // The AR fragment is looked up by the tag the screen gives it.
        return ((ArFragment) activity.getSupportFragmentManager().findFragmentByTag("arFragment_tag")).getArAdapter();
    }
}
