/*
 * Drives GrumpyGLView and its renderer, and checks what reaches GrumpyNative through the recorded
 * nativeCalls list. The native library is initialised once while surface callbacks repeat. Queued
 * user events run after the next frame is drawn. Touch phases, key events and IME input turn into
 * NativeOnTouch and NativeOnKey calls. Each test gets a new activity, and the GL view is the first
 * child of its content frame.
 */
package com.dorrelio.grumpy;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.dorrelio.match3.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.dorrelio.TestSupport.idleUntil;
import static com.dorrelio.TestSupport.nativeCalls;
import static com.dorrelio.TestSupport.renderer;
import static com.dorrelio.TestSupport.userEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GrumpyGLViewTest {
    private MainActivity activity;
    private GrumpyGLView view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (GrumpyGLView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Native calls are recorded as strings such as "NativeOnTouch(1, 0, 2, 10.0, 20.0, 1.0)". A
     * prefix filter picks out one function.
     */
    private static List<String> calls(String prefix) {
        return nativeCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Input is handed on asynchronously, so the test idles until at least count matching calls
     * exist before reading them.
     */
    private static List<String> awaitCalls(String prefix, int count) {
        idleUntil(() -> calls(prefix).size() >= count);
        return calls(prefix);
    }

    @Test
    public void surfaceAndFramesReachNativeAndUserEventsRunAfterTheNextFrame() {
        // Calling onSurfaceCreated twice gives two NativeOnSurfaceCreated calls but only one
        // NativeInitialize.
        renderer(activity).onSurfaceCreated(null, null);
        renderer(activity).onSurfaceCreated(null, null);
        // Stripping ")" and splitting on ", " leaves "NativeInitialize(" stuck to the first
        // argument. That is why the checks start at index 1.
        String[] init = calls("NativeInitialize(").get(0).replace(")", "").split(", ");
        assertEquals(1, calls("NativeInitialize(").size());
        assertEquals(2, calls("NativeOnSurfaceCreated(").size());
        assertEquals(activity.getFilesDir().getAbsolutePath(), init[1]);
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), init[2]);
        assertEquals("1080", init[3]);
        assertEquals("1920", init[4]);
        assertEquals(4.59, Float.parseFloat(init[5]), 0.01);

        renderer(activity).onSurfaceChanged(null, 1080, 1920);
        assertTrue(nativeCalls().contains("NativeOnSurfaceChanged(1080, 1920)"));

        // Two events are queued: one through the activity, and one whose body queues another event
        // while it runs.
        activity.enqueueUserEvent("first", "1");
        view.queueUserEvent(() -> view.queueUserEvent(() -> GrumpyNative.NativeOnUserEvent("second", "2")));
        // Everything recorded after this index belongs to the frame that userEvents drives.
        int before = nativeCalls().size();
        userEvents(activity);
        List<String> frame = nativeCalls().subList(before, nativeCalls().size());
        // The frame draws first and runs queued events after it. The event queued from inside that
        // run waits for the following frame.
        assertEquals("NativeDrawFrame()", frame.get(0));
        assertTrue(frame.contains("NativeOnUserEvent(first, 1)"));
        assertFalse(frame.contains("NativeOnUserEvent(second, 2)"));
        List<String> events = userEvents(activity);
        assertTrue(events.contains("second, 2"));
        // "first" is delivered exactly once across both frames.
        assertEquals(1, Collections.frequency(events, "first, 1"));
    }

    /**
     * Pointer i is placed at x = 10 + 100·i, y = 20, with pressure 1. Pointer 1 therefore sits at
     * 110.0, as the move assertion expects.
     */
    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 100 * i;
            coords[i].y = 20;
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoPointerMoveGivesACallPerPointerAndPointerDownNone() {
        // The pointer index (1) goes in the action's upper bits. The event is consumed but
        // produces no native call: only the two move calls below are expected.
        assertTrue(view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 2));
        // A two-pointer move gives one call per pointer, with phase 1, the pointer index, the
        // pointer count 2, then x, y and pressure.
        assertEquals(List.of("NativeOnTouch(1, 0, 2, 10.0, 20.0, 1.0)", "NativeOnTouch(1, 1, 2, 110.0, 20.0, 1.0)"),
                awaitCalls("NativeOnTouch(", 2));
    }

    @Test
    public void touchActionsMapToNativePhases() {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE};
        for (int action : actions) {
            view.onTouchEvent(touch(action, 1));
        }
        // Character 14 is the first one after "NativeOnTouch(", which is the phase digit. Down,
        // up, cancel and outside map to 0, 2, 3 and 4, and move is 1.
        List<String> phases = awaitCalls("NativeOnTouch(", 4).stream().map(c -> c.substring(14, 15)).collect(Collectors.toList());
        assertEquals(List.of("0", "2", "3", "4"), phases);
    }

    private boolean keyDown(int code) {
        return view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backAndGamepadKeysAreClaimedAndEveryKeyReachesNative() {
        // Back (4) and gamepad A (96) are claimed. The letter A (29) is not claimed but still
        // reaches native. The last argument is the key's character: 97 ('a') for A and 0 for keys
        // without one.
        assertTrue(keyDown(KeyEvent.KEYCODE_BACK));
        assertTrue(keyDown(KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(keyDown(KeyEvent.KEYCODE_A));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertEquals(List.of("NativeOnKey(true, 4, 0)", "NativeOnKey(true, 96, 0)", "NativeOnKey(true, 29, 97)",
                "NativeOnKey(false, 4, 0)", "NativeOnKey(false, 29, 97)"), awaitCalls("NativeOnKey(", 5));
    }

    @Test
    public void committedTextGivesAKeyPerCharAndBackwardDeleteOneBackspace() {
        InputConnection input = view.onCreateInputConnection(new EditorInfo());
        // A forward-only delete produces no native call.
        input.deleteSurroundingText(0, 2);
        // Committed text becomes one key-up per character, with key code -1 and the character
        // code: 97 and 98.
        input.commitText("ab", 1);
        // A backward delete gives a single backspace press and release (key code 67, character 8),
        // whatever its length.
        input.deleteSurroundingText(3, 0);
        assertEquals(List.of("NativeOnKey(false, -1, 97)", "NativeOnKey(false, -1, 98)", "NativeOnKey(true, 67, 8)", "NativeOnKey(false, 67, 8)"),
                awaitCalls("NativeOnKey(", 4));
    }
}
