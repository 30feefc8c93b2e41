/*
 * Robolectric tests for the two game screens, driven from the main screen as a person would drive
 * them. Each test opens a game through MainActivityTest's helpers and idles the main looper so the
 * board is laid out. It then taps bubbles through the touch layer or clicks them, and reads
 * drawables and the SoundPool through shadows. It checks the all-popped dialog, the style buttons,
 * the back button and the screenshot's permission flow. The static helpers here are shared by the
 * tests.
 */
package com.zaltadex.kai;

import static com.zaltadex.kai.MainActivityTest.answerPermissions;
import static com.zaltadex.kai.MainActivityTest.open;
import static com.zaltadex.kai.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Opens a game screen from the main screen and lets it lay out its board. */
    static <T extends Activity> T openGame(Activity main, int button, Class<T> type) {
        T game = open(main, button, type);
        // Idling runs the posted layout work, so the board has its size and its bubbles before any
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    static ViewGroup board(Activity game) {
        return game.findViewById(R.id.gameView);
    }

    /** A finger's tap on the touch layer at the centre of the view. */
    static void touch(Activity game, View bubble) {
        // getX and getY are relative to the bubble's parent, so the centre is given in the board's
        // coordinates.
        float x = bubble.getX() + bubble.getWidth() / 2f;
        float y = bubble.getY() + bubble.getHeight() / 2f;
        View layer = game.findViewById(R.id.touchLayout);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a tap. The touch layer gets the events,
        // not the bubble, so this checks the layer's own finding of the bubble rather than the
        // bubble's click listener.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    static int drawableOf(View bubble) {
        // Compares styles by the resource id that the ImageView's drawable was created from.
        return shadowOf(((ImageView) bubble).getDrawable()).getCreatedFromResId();
    }

    static boolean popSoundPlayed(Activity game) throws Exception {
        // Reads the activity's private field sp by reflection. getDeclaredField looks only at the
        // runtime class, so it throws NoSuchFieldException if the field is declared on a
        // superclass.
        Field sp = game.getClass().getDeclaredField("sp");
        sp.setAccessible(true);
        return shadowOf((SoundPool) sp.get(game)).wasResourcePlayed(R.raw.paopaosound);
    }

    /** Taps a dialog's button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int button) {
        // Without idling, the dialog's listener has not run yet when performClick returns.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks every bubble that is left, then the all-popped dialog's button. */
    static void finishBoard(Activity game) {
        ViewGroup board = board(game);
        // Kept so that, after the dialog, the test can show the board's children were replaced
        // rather than reused.
        View first = board.getChildAt(0);
        for (int i = 0; i < board.getChildCount(); i++) {
            // Bubbles popped earlier in the test are clicked again here. The expected result is
            // still exactly one all-popped dialog, because re-clicks are not counted.
            board.getChildAt(i).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back is expected not to close the dialog, so it can only be left through its button.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Pressing positive is expected to lay a fresh board, so the first child is a new view.
        assertFalse(board.getChildAt(0) == first);
    }

    @Test
    public void balloonsPopOnceAndTheBoardIsLaidAgain() throws Exception {
        BalloonActivity game = openGame(start(), R.id.qiqiu, BalloonActivity.class);
        ViewGroup board = board(game);
        // The balloon board is expected to hold 30 balloons, each inside the board; the +1 allows
        // for rounding of float positions.
        assertEquals(30, board.getChildCount());
        for (int i = 0; i < 30; i++) {
            View balloon = board.getChildAt(i);
            assertTrue(balloon.getX() >= 0 && balloon.getX() + balloon.getWidth() <= board.getWidth() + 1);
            assertTrue(balloon.getY() >= 0 && balloon.getY() + balloon.getHeight() <= board.getHeight() + 1);
        }
        View balloon = board.getChildAt(0);
        touch(game, balloon);
        // A popped balloon is hidden rather than removed, so the child count stays 30.
        assertEquals(View.INVISIBLE, balloon.getVisibility());
        assertTrue(popSoundPlayed(game));
        // A popped balloon is not counted again: the board ends only when all 30 are popped
        balloon.performClick();
        touch(game, balloon);
        assertNull(ShadowAlertDialog.getLatestDialog());

        finishBoard(game);
        assertEquals(30, board.getChildCount());
        assertEquals(View.VISIBLE, board.getChildAt(0).getVisibility());

        // The third style button is expected to lay the board again with its own drawable, still
        // with 30 balloons.
        game.findViewById(R.id.paopao3).performClick();
        assertEquals(30, board.getChildCount());
        assertEquals(R.drawable.paopao_normal2, drawableOf(board.getChildAt(0)));
        game.findViewById(R.id.back).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void bubbleWrapIsPressedOnceAndTheGridIsLaidAgain() throws Exception {
        PaopaoActivity game = openGame(start(), R.id.paopao, PaopaoActivity.class);
        ViewGroup board = board(game);
        // Recomputes the grid the game is expected to lay: as many 150 px columns as fit, with 10
        // px gaps. Example: a width of 480 gives 3 columns and a size of (480 − 40) / 3 ≈ 146.7. A
        // height of 800 then gives (800 − 10) / 156.7 = 5 rows, so 15 bubbles.
        int columns = board.getWidth() / 150;
        float size = (board.getWidth() - 10f * (columns + 1)) / columns;
        int rows = (int) ((board.getHeight() - 10) / (size + 10));
        // Guards against a board shorter than one row, where a count check of zero would pass
        // trivially.
        assertTrue(rows > 0);
        assertEquals(columns * rows, board.getChildCount());
        // The button of the chosen style is hidden; picking another style hides that one and shows
        // paopao1 again.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.paopao1).getVisibility());

        // The last bubble is tapped, so a check of the first one shows that only the tapped bubble
        // changed.
        View bubble = board.getChildAt(board.getChildCount() - 1);
        touch(game, bubble);
        // Unlike balloons, pressed bubbles stay visible and change drawable.
        assertEquals(R.drawable.paopao_select, drawableOf(bubble));
        assertEquals(R.drawable.paopao_normal, drawableOf(board.getChildAt(0)));
        assertTrue(popSoundPlayed(game));
        bubble.performClick();
        touch(game, bubble);
        assertNull(ShadowAlertDialog.getLatestDialog());

        game.findViewById(R.id.paopao2).performClick();
        // Picking a style redraws the bubbles already on the board at once.
        assertEquals(R.drawable.paopao_normal1, drawableOf(board.getChildAt(0)));
        assertEquals(View.INVISIBLE, game.findViewById(R.id.paopao2).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.paopao1).getVisibility());

        finishBoard(game);
        assertEquals(columns * rows, board.getChildCount());
        // The fresh grid keeps the chosen style
        assertEquals(R.drawable.paopao_normal1, drawableOf(board.getChildAt(0)));
        game.findViewById(R.id.back).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void gameScreenshotIsSavedOrLeadsToTheSettings() {
        MainActivity main = start();
        // Runs the same permission checks on both games, each opened afresh from the one main
        // screen.
        for (Class<? extends Activity> type : new Class[]{BalloonActivity.class, PaopaoActivity.class}) {
            Activity game = openGame(main, type == BalloonActivity.class ? R.id.qiqiu : R.id.paopao, type);
            // With storage denied, the camera button asks for permission with request code 100.
            shadowOf(game.getApplication()).denyPermissions(MainActivityTest.STORAGE);
            game.findViewById(R.id.camera).performClick();
            assertEquals(100, shadowOf(game).getLastRequestedPermission().requestCode);
            answerPermissions(game, 100, PackageManager.PERMISSION_DENIED);

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The denial dialog's negative button only closes it.
            press(dialog, DialogInterface.BUTTON_NEGATIVE);
            assertFalse(dialog.isShowing());
            game.findViewById(R.id.camera).performClick();
            answerPermissions(game, 100, PackageManager.PERMISSION_DENIED);
            // After a second denial the same dialog instance is expected to show again, and its
            // positive button opens this app's details page in the settings.
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(game).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:com.zaltadex.kai", settings.getDataString());

            // Granted, with the phone's storage not mounted
            answerPermissions(game, 100, PackageManager.PERMISSION_GRANTED);
            // Only the ending of the failure toast is compared, which is the same for both games.
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("相册失败"));
        }
    }
}
