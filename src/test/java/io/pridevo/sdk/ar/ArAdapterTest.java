/*
 * Drives an ArAdapter, taken from an ArFragment attached to a Robolectric activity, through model
 * placement, a failed load, touch manipulation, gesture recognition and selection visualizers.
 * setUp signs in, grants the camera permission, fixes the device memory and writes small glTF and
 * GLB files into the download cache before the fragment is created. The Recorder delegate turns
 * adapter callbacks into shared state: a string log, a critical-error list, the first detected
 * anchor, and the last added model with its error. Tests advance the paused main looper with idle
 * and waitFor, build MotionEvents by hand and dispatch them to the scene view, then assert on node
 * positions, rotations, scales and children. Tests that place a model idle first so a floor anchor
 * exists, and one test feeds a TransformationSystem directly, with no adapter.
 */
package io.pridevo.sdk.ar;

import static io.pridevo.sdk.SdkTestSupport.TOKEN;
import static io.pridevo.sdk.SdkTestSupport.await;
import static io.pridevo.sdk.SdkTestSupport.init;
import static io.pridevo.sdk.SdkTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.google.ar.core.Anchor;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

import io.pridevo.sdk.PrideVoSDK;
import io.pridevo.sdk.domain.ComponentEntity;
import io.pridevo.sdk.services.ComponentService;
import io.pridevo.sdk.services.DownloadingService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 7 (SDK side) and 8: ArAdapter as ArFragment creates it, over the ARCore / Sceneform stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArAdapterTest {
    /**
     * Log of delegate callbacks as strings ("added", "deselected", "progress 1.0", ...), never
     * cleared within a test; assertions check membership, not order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Filled by onArCriticalError; its size counts how often the adapter reported a critical
     * error.
     */
    private final List<Throwable> criticalErrors = new ArrayList<>();
    /**
     * The first anchor from onPlaneDetected; place() builds on it, so a test must let the floor be
     * detected before placing.
     */
    private Anchor detectedAnchor;
    /**
     * Set together with addError by onComponentModelAdded; addError holds the load failure when
     * there is one.
     */
    private ComponentModelNode addedModel;
    private Exception addError;
    private ArFragment fragment;
    private ArAdapter adapter;
    private ArSceneView view;
    /**
     * Down time of the gesture in progress, set by down() and stamped on every event that event()
     * builds until the next down().
     */
    private long downTime;

    @Before
    public void setUp() throws Exception {
        init(PrideVoSDK.SdkVariant.B2C, 0);
        signIn(TOKEN, TOKEN);
        // 2L << 30 is 2 GiB available of the 4 GiB total that setAvailableMemory fixes, well above
        // the 100 MiB that the first test uses to stop placement.
        setAvailableMemory(2L << 30);
        // The session's resume() throws without the camera permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The files must be cached before any model loads; the chair's POSITION bounds make it 0.6
        // m wide and 0.9 m tall.
        cache("models/chair.gltf", gltf("[-0.3,0,-0.3]", "[0.3,0.9,0.3]").getBytes(StandardCharsets.UTF_8));
        cache("models/chair.bin", new byte[168]);
        cache("models/cushion.glb", glb(gltf("[-0.2,0,-0.2]", "[0.2,0.1,0.2]")));
        cache("models/lamp.glb", glb(gltf("[-0.25,0,-0.25]", "[0.25,0.5,0.25]")));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ArFragment();
        fragment.setDelegate(new Recorder());
        // commitNow runs the fragment's lifecycle synchronously, before its adapter and scene view
        // are read below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        adapter = fragment.getArAdapter();
        view = adapter.getArSceneView();
    }

    @Test
    public void anchorObjectHangsAtItsOffsetsAndLowMemoryStopsPlacement() throws Exception {
        // Lets frames run so the floor is detected and detectedAnchor is set before place().
        idle(300);
        ComponentEntity chair = component("comp_chair");
        // The rotation is x, y, z, w: 0.7071068 is both sin 45° and cos 45° of the half angle, so
        // it turns 90° about y; the offset lifts the object 0.45 m, half the chair's 0.9 m height.
        chair.put("anchorObjectConnections", new JSONArray("[{\"anchorObjectId\":\"a1\",\"offsetPosition\":"
                + "\"0,0.45,0\",\"offsetRotation\":\"0,0.7071068,0,0.7071068\",\"scale\":\"1,1,1\"}]"));
        ComponentModelNode model = place(chair);
        // The cushion anchor object hangs at its offsets, turned 90 degrees.
        waitFor(() -> model.getChildren().stream().anyMatch(n -> n instanceof AnchorObjectModelNode
                && ((AnchorObjectModelNode) n).getContentNode().getRenderable() != null));
        Node cushion = model.getChildren().stream().filter(n -> n instanceof AnchorObjectModelNode).findFirst().get();
        assertTrue(Vector3.equals(new Vector3(0f, 0.45f, 0f), cushion.getLocalPosition()));
        assertTrue(Quaternion.equals(Quaternion.axisAngle(Vector3.up(), 90f), cushion.getLocalRotation()));

        // Low memory is a critical error once, and no model is placed after it.
        setAvailableMemory(100L << 20);
        // 100L << 20 is 100 MiB of the 4 GiB total; the idle gives the adapter frames in which to
        // notice it.
        idle(150);
        assertEquals(1, criticalErrors.size());
        // Cleared so the check below shows whether any new model arrives; place() can't be used
        // here, as "added" is already logged and its waitFor would return at once.
        addedModel = null;
        adapter.addComponentModel(component("comp_chair"), new AnchorNode(detectedAnchor), null, null, null, true);
        // A fixed wait, since nothing is expected to arrive.
        idle(500);
        assertEquals(1, criticalErrors.size());
        assertNull(addedModel);
        // Only the chair from the first half remains.
        assertEquals(1, adapter.getComponentModels().size());
    }

    @Test
    public void modelThatIsNoGltfFailsToLoad() throws Exception {
        // Overwrites the chair's glTF from setUp with plain text before anything loads it.
        cache("models/chair.gltf", "solid chair\nendsolid chair\n".getBytes(StandardCharsets.UTF_8));
        idle(300);
        place("comp_chair");
        assertNotNull(addError);
        assertTrue(adapter.getComponentModels().isEmpty());
        // Loading still reports full progress although it failed.
        assertTrue(calls.contains("progress 1.0"));
    }

    @Test
    public void manipulatesSelectedModel() {
        idle(300);
        ComponentModelNode model = place("comp_chair");
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;

        // A tap on empty floor deselects; a tap on the model selects it again.
        tap(cx, view.getHeight() * 0.95f);
        assertFalse(model.isSelected());
        assertTrue(calls.contains("deselected"));
        tap(cx, cy);
        assertTrue(model.isSelected());

        // Drag: it starts only past the slop (0.1 inch = 16 px), on the second move, and moves the
        // model from the next one, onto the plane under the finger.
        down(cx, cy);
        // The slop is 16 px because Robolectric's default density is 160 dpi: 0.1 × 160 = 16; 10
        // px stays under it and 30 px passes it.
        move(cx + 10, cy);
        move(cx + 30, cy);
        assertTrue(Vector3.equals(new Vector3(), model.getLocalPosition()));
        move(cx + 60, cy + 20);
        up(cx + 60, cy + 20);
        // The expected position comes from the same floor hit test the drag relies on, not from a
        // fixed number, so it follows the camera geometry.
        Pose hit = floorHit(cx + 60, cy + 20);
        // World y 0 is the floor plane's height.
        assertTrue(Vector3.equals(new Vector3(hit.tx(), 0f, hit.tz()), model.getWorldPosition()));

        // Twist clockwise on screen turns the model clockwise seen from above (negative about y).
        float x = model.getWorldPosition().x;
        // Finger 1 goes from (80, 0) to (75, 42) around finger 0, about 29° clockwise on screen,
        // since screen y points down.
        twoFingers(cx, cy, 80, 0, new float[][] {{80, 14}, {80, 28}, {75, 42}});
        Quaternion rotation = model.getLocalRotation();
        assertTrue(rotation.y < -0.05f);
        assertEquals(x, model.getWorldPosition().x, 1e-4f);

        // Pinch scales only once the scale controller is enabled.
        twoFingers(cx, cy, 80, 0, new float[][] {{90, 0}, {100, 0}, {110, 0}});
        assertTrue(Vector3.equals(Vector3.one(), model.getLocalScale()));
        model.getScaleController().setEnabled(true);
        twoFingers(cx, cy, 80, 0, new float[][] {{90, 0}, {100, 0}, {110, 0}});
        // Scale is measured from the spread where the pinch starts (90 px, the first move) to the
        // last (110 px): 110/90 ≈ 1.222, not 110/80.
        assertEquals(110f / 90f, model.getLocalScale().x, 1e-3f);
        // Finger 1 moves only along x, so the pinch adds no twist.
        assertEquals(rotation.y, model.getLocalRotation().y, 1e-4f);

        // A two-finger lift does nothing to a model that does not float.
        liftTwoFingers(cx, cy);
        assertEquals(0f, model.getLocalPosition().y, 1e-5f);
    }

    @Test
    public void liftsFloatingModelWithTwoFingers() {
        idle(300);
        ComponentModelNode lamp = place("comp_lamp");
        liftTwoFingers(view.getWidth() / 2f, view.getHeight() / 2f);
        // Two steps of 20 px up, the first within the start: 20 px = 0.125 inch x half width 0.25.
        assertEquals(0.125f * 0.25f, lamp.getLocalPosition().y, 1e-4f);
    }

    @Test
    public void pointersOfStartedGestureAreRetained() {
        // Built with no adapter or scene; every event goes with an empty HitTestResult, so no node
        // is under the fingers and only the recognizers react.
        TransformationSystem system = new TransformationSystem(
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics(), new NoneSelectionVisualizer());
        List<String> started = new ArrayList<>();
        system.getPinchRecognizer().addOnGestureStartedListener(g -> started.add("pinch"));
        system.getTwistRecognizer().addOnGestureStartedListener(g -> started.add("twist"));
        system.getDragRecognizer().addOnGestureStartedListener(g -> started.add("drag"));
        com.google.ar.sceneform.HitTestResult none = new com.google.ar.sceneform.HitTestResult();

        // A pinch that widens and turns in one event: the pinch starts and holds both pointers.
        system.onTouch(none, event(MotionEvent.ACTION_DOWN, 100, 100));
        system.onTouch(none, event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), 100, 100, 200, 100));
        // Distance grows 100 → ~127 → ~172 px while the angle turns 0 → ~18° → ~36°, so a twist
        // could start too, but the pinch already holds both pointers.
        system.onTouch(none, event(MotionEvent.ACTION_MOVE, 100, 100, 220, 140));
        system.onTouch(none, event(MotionEvent.ACTION_MOVE, 100, 100, 240, 200));
        assertEquals(List.of("pinch"), started);
        // Both pointers are free again once one lifts: a drag of the other can start.
        system.onTouch(none, event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), 100, 100, 240, 200));
        system.onTouch(none, event(MotionEvent.ACTION_UP, 100, 100));
        system.onTouch(none, event(MotionEvent.ACTION_DOWN, 100, 100));
        // 30 px passes the slop, so a drag starts only if the pinch released pointer 0.
        system.onTouch(none, event(MotionEvent.ACTION_MOVE, 130, 100));
        assertEquals(List.of("pinch", "drag"), started);
    }

    @Test
    public void selectionVisualizers() {
        idle(300);
        // The model is selected when placed, so the footprint appears without a select() call.
        adapter.setSelectionVisualizerType(ArAdapter.SelectionVisualizerType.FOOTPRINT);
        ComponentModelNode model = place("comp_chair");
        waitFor(() -> model.getChildren().stream().anyMatch(n -> "FOOTPRINT".equals(n.getName())
                && n.getRenderable() != null));
        model.deselect();
        assertTrue(model.getChildren().stream().noneMatch(n -> "FOOTPRINT".equals(n.getName())));

        // Jumping: (Robolectric runs an animator to its end at once) a deselected model sinks back to
        // the height it had when selected; with none it stays where it is.
        adapter.setSelectionVisualizerType(ArAdapter.SelectionVisualizerType.JUMPING);
        model.select();
        idle(50);
        model.getContentNode().setLocalPosition(new Vector3(0f, 0.3f, 0f));
        model.deselect();
        idle(50);
        assertEquals(0f, model.getContentNode().getLocalPosition().y, 1e-5f);
        // Selected again while it sinks back, it still rests at that height.
        model.select();
        idle(50);
        model.getContentNode().setLocalPosition(new Vector3(0f, 0.3f, 0f));
        // Deselect and select at once interrupt the sink; the height kept must stay the one from
        // the first selection (0), not the raised 0.3.
        model.deselect();
        model.select();
        idle(50);
        model.deselect();
        idle(50);
        assertEquals(0f, model.getContentNode().getLocalPosition().y, 1e-5f);

        adapter.setSelectionVisualizerType(ArAdapter.SelectionVisualizerType.NONE);
        model.select();
        model.getContentNode().setLocalPosition(new Vector3(0f, 0.3f, 0f));
        model.deselect();
        idle(50);
        assertEquals(0.3f, model.getContentNode().getLocalPosition().y, 1e-5f);
    }

    /* Helpers */

    private ComponentModelNode place(String componentId) {
        return place(component(componentId));
    }

    /**
     * Needs detectedAnchor from a detected floor; only the first call in a test waits, because
     * calls keeps every "added" and later calls would return the earlier addedModel at once.
     */
    private ComponentModelNode place(ComponentEntity component) {
        AnchorNode anchorNode = new AnchorNode(detectedAnchor);
        anchorNode.setParent(view.getScene());
        adapter.addComponentModel(component, anchorNode, null, null, null, true);
        waitFor(() -> calls.contains("added"));
        return addedModel;
    }

    private static ComponentEntity component(String id) {
        return await(ComponentService.getInstance().obtainComponentById(id));
    }

    private Pose floorHit(float x, float y) {
        // hitTest sorts hits by distance, so this returns the nearest plane hit.
        for (HitResult hit : view.getArFrame().hitTest(x, y)) {
            if (hit.getTrackable() instanceof Plane) {
                return hit.getHitPose();
            }
        }
        throw new AssertionError("No floor at " + x + "," + y);
    }

    private void tap(float x, float y) {
        down(x, y);
        up(x, y);
        // Lets callbacks posted by the tap run before the caller checks selection.
        idle(50);
    }

    private void down(float x, float y) {
        downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
    }

    private void move(float x, float y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y));
    }

    private void up(float x, float y) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x, y));
    }

    /** Finger 0 rests at (x, y); finger 1 goes down at (x + dx, y + dy), then through the offsets given. */
    private void twoFingers(float x, float y, float dx, float dy, float[][] offsets) {
        down(x, y);
        view.dispatchTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), x, y, x + dx, y + dy));
        for (float[] offset : offsets) {
            // dx and dy keep the last offset, so POINTER_UP is sent at finger 1's final position.
            dx = offset[0];
            dy = offset[1];
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y, x + dx, y + dy));
        }
        view.dispatchTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), x, y, x + dx, y + dy));
        up(x, y);
    }

    /** Two fingers, 80 px apart, move up together twice by 20 px. */
    private void liftTwoFingers(float x, float y) {
        down(x, y);
        view.dispatchTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), x, y, x + 80, y));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y - 20, x + 80, y - 20));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x, y - 40, x + 80, y - 40));
        view.dispatchTouchEvent(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), x, y - 40, x + 80, y - 40));
        up(x, y - 40);
    }

    private static int pointerAction(int action, int index) {
        // Puts the pointer index into the action's index bits: ACTION_POINTER_DOWN 5 | 1 << 8 =
        // 261 says pointer 1 went down.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** An event of pointers 0, 1, ... at the given x, y pairs. */
    private MotionEvent event(int action, float... xy) {
        // Pointer ids equal their indices, as pointerAction's index assumes; an odd trailing value
        // is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time from the last down(); precision 1 in x and y, and the meta state, buttons,
        // device, edge flags, source and flags are all 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs everything due by then, frame
        // callbacks included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs frames until the condition holds (model loading runs on a background thread). */
    private static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 10 s, because the model loads on another thread that the looper
        // clock does not drive.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            idle(40);
            try {
                // Gives background threads real time between frames.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void setAvailableMemory(long bytes) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = bytes;
        // Total stays at 4 GiB; only availMem changes between calls.
        memoryInfo.totalMem = 4L << 30;
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setMemoryInfo(memoryInfo);
    }

    private static void cache(String key, byte[] content) throws Exception {
        // Writes to the file DownloadingService maps the key to, replacing earlier content, as
        // modelThatIsNoGltfFailsToLoad does with the chair.
        File file = DownloadingService.getInstance().getLocallyCachedFile(key);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /** A glTF 2.0 model of one mesh with the given POSITION bounds. */
    private static String gltf(String min, String max) {
        // The POSITION accessor's min and max carry the bounds; it has no bufferView.
        return "{\"asset\":{\"version\":\"2.0\"},\"scene\":0,\"scenes\":[{\"nodes\":[0]}],"
                + "\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0}}]}],"
                + "\"accessors\":[{\"componentType\":5126,\"count\":8,\"type\":\"VEC3\",\"min\":" + min
                + ",\"max\":" + max + "}]}";
    }

    private static byte[] glb(String json) {
        // Pads the JSON with spaces to a multiple of 4 bytes: length 10 gets (4 - 2) % 4 = 2
        // spaces, length 12 gets none.
        byte[] chunk = (json + "   ".substring(0, (4 - json.length() % 4) % 4)).getBytes(StandardCharsets.UTF_8);
        // 20 = a 12-byte file header (magic, version 2, total length) plus an 8-byte chunk header
        // (chunk length, chunk type), little-endian; no binary chunk follows.
        return ByteBuffer.allocate(20 + chunk.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0x46546C67).putInt(2).putInt(20 + chunk.length)
                .putInt(chunk.length).putInt(0x4E4F534A).put(chunk).array();
    }

    /**
     * Records callbacks into the test's fields; plane taps and deletions are ignored.
     */
    private class Recorder implements ArAdapter.Delegate {
        @Override
        public void onArSessionInitialized(Session session) {
            calls.add("sessionInitialized");
        }

        @Override
        public void onArError(Throwable t) {
            calls.add("error " + t);
        }

        @Override
        public void onArCriticalError(Throwable t) {
            criticalErrors.add(t);
        }

        @Override
        public void onPlaneDiscoveryInstructionShown() {
            calls.add("instructionShown");
        }

        @Override
        public void onPlaneDiscoveryInstructionHidden() {
            calls.add("instructionHidden");
        }

        @Override
        public void onPlaneDetected(Plane plane, Anchor anchor) {
            // Any plane other than upward facing fails the test from inside the callback.
            assertEquals(Plane.Type.HORIZONTAL_UPWARD_FACING, plane.getType());
            // Keeps the first anchor, so later detections don't move where place() puts models.
            if (detectedAnchor == null) {
                detectedAnchor = anchor;
            }
        }

        @Override
        public void onPlaneTapped(HitResult hitResult, Plane plane, MotionEvent motionEvent) {
        }

        @Override
        public void onComponentModelLoadingProgress(ComponentModelNode componentModel, double progress) {
            // Progress is a double, so full progress shows as "progress 1.0".
            calls.add("progress " + progress);
        }

        @Override
        public void onComponentModelAdded(ComponentModelNode componentModel, Exception exception) {
            calls.add("added");
            addedModel = componentModel;
            addError = exception;
        }

        @Override
        public void onComponentModelDeleted(ComponentModelNode componentModel) {
        }

        @Override
        public void onComponentModelSelected(ComponentModelNode componentModel) {
            calls.add("selected");
        }

        @Override
        public void onComponentModelDeselected(ComponentModelNode componentModel) {
            calls.add("deselected");
        }
    }
}
