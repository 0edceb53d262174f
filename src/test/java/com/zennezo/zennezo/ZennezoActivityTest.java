/*
 * Drives ZennezoActivity under Robolectric with Engine.Zennezo as a shadow, so each engine call is
 * recorded as text in the static Engine.calls list. Each test compares that list with what it
 * expects. The list is cleared before every test, because it would otherwise carry calls from one
 * test into the next. idle drains the main looper so that posted work has run before anything is
 * checked. The tests cover launching, VIEW intents, the value dialog, key, touch and
 * game-controller input, and putting the bars and the screen-on flag back.
 */
package com.zennezo.zennezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.Zennezo.class)
public class ZennezoActivityTest {
    /**
     * Tests mask the decor's visibility with this, so only these two bits matter and any other
     * flags are ignored.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * setup takes the activity through create, start, postCreate, resume and visible. The
     * controller is returned so that a test can later send newIntent to the same running activity.
     */
    static ActivityController<ZennezoActivity> launch(Intent intent) {
        return Robolectric.buildActivity(ZennezoActivity.class, intent).setup();
    }

    static ZennezoActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void clear() {
        Engine.calls.clear();
    }

    @Test
    public void launcherIntentStartsTheScreenWithTheBarsHidden() {
        ZennezoActivity activity = launch();

        assertSame(activity, ZennezoActivity.getInstance());
        assertEquals(HIDDEN, activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN);
        assertTrue(activity.writeClipboard("set"));
        // A launcher intent carries no data, so there is no song path.
        assertNull(activity.getIntentPath());
    }

    @Test
    public void viewIntentsGiveTheSongPath() throws Exception {
        // A file URI gives back only its path, while the web URI on the next line comes back
        // whole, query included.
        assertEquals("/sdcard/song.mid", launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/song.mid"))).get().getIntentPath());
        assertEquals("https://example.com/a.mid?x=1", launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a.mid?x=1"))).get().getIntentPath());

        Uri content = Uri.parse("content://provider/songs/7");
        ActivityController<ZennezoActivity> controller = launch(new Intent(Intent.ACTION_VIEW, content));
        // The stream is registered after launch, and the copy below still holds these bytes, so
        // the content is read when getIntentPath is called.
        shadowOf(controller.get().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("MThd".getBytes()));
        String copy = controller.get().getIntentPath();
        // Content is copied into the cache directory under a name ending in .mid, and the copy's
        // bytes must match what the resolver served.
        assertTrue(copy, copy.startsWith(controller.get().getCacheDir().getPath()) && copy.endsWith(".mid"));
        assertEquals("MThd", new String(Files.readAllBytes(Paths.get(copy))));

        // A VIEW intent sent to the running activity reaches the engine's loadMidiFile, while the
        // MAIN intent that follows adds nothing to the list.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zennezo://song/1")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("loadMidiFile(zennezo://song/1)"), Engine.calls);
    }

    @Test
    public void valueDialogHandsTheTextOnOkAndNothingOnCancel() {
        ZennezoActivity activity = launch();

        // idle lets any posted work run before the latest dialog is fetched, and the field must
        // show the text that was passed in.
        activity.setKeyboardVisibility(true, "12", 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("12", input.getText().toString());
        input.setText("34");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Cancelling this second dialog must record nothing, so the list holds only the 34 from
        // OK.
        activity.setKeyboardVisibility(true, "56", 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(List.of("onStringInput(34)"), Engine.calls);
    }

    @Test
    public void typedCharactersReachTheEngine() {
        ZennezoActivity activity = launch();

        // Only the letter and the space reach the engine as characters; Ctrl+C and the arrow key
        // add no call, so the list has two entries.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        assertEquals(List.of("onCharInput(a)", "onCharInput( )"), Engine.calls);
    }

    @Test
    public void doubleTapReachesTheEngine() {
        ZennezoActivity activity = launch();

        // A down, an up 50 ms later, then a second down 150 ms after the first at (11, 21) makes a
        // double tap, reported at the first tap's point (10, 20).
        long t = 1000;
        activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 20, 0));
        activity.onTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 11, 21, 0));

        assertEquals(List.of("onDoubleTap(10.0, 20.0)"), Engine.calls);
    }

    @Test
    public void jamboxxButtonAndJoystickReachTheEngine() {
        ZennezoActivity activity = launch();

        // A gamepad A press followed by its release gives onJamboxxButton(true), then
        // onJamboxxButton(false).
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
            activity.dispatchKeyEvent(new KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));

        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RX };
        // The event's device declares a -1 to 1 range on each of the four axes, the way a joystick
        // would.
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setSources(InputDevice.SOURCE_JOYSTICK);
        for (int axis : axes)
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);

        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < axes.length; i++)
            coords.setAxisValue(axes[i], 0.25f * (i + 1));
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] { properties }, new MotionEvent.PointerCoords[] { coords },
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(event).setDevice(builder.build());
        activity.dispatchGenericMotionEvent(event);

        // X, then Z as the second argument and Y as the third.
        assertEquals(Arrays.asList("onJamboxxButton(true)", "onJamboxxButton(false)", "onJamboxxMotion(0.25, 0.75, 0.5)"), Engine.calls);
    }

    @Test
    public void barsAreHiddenAgainAndSleepFollowsTheEngine() {
        ZennezoActivity activity = launch();
        View decor = activity.getWindow().getDecorView();

        // With the flags cleared, regaining focus must hide both bars again once posted work has
        // run.
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        idle();
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);

        // A visibility change to 0, with the bars showing, must likewise hide them again.
        decor.setSystemUiVisibility(0);
        activity.onSystemUiVisibilityChange(0);
        idle();
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);

        // false must set FLAG_KEEP_SCREEN_ON and true must clear it, each checked after idle so
        // that any posted change has been applied.
        activity.setSleepMode(false);
        idle();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        activity.setSleepMode(true);
        idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
