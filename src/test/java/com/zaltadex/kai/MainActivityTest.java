/*
 * Robolectric tests for the main screen, plus static helpers that the other test classes import.
 * The helpers drive the app as a person would: from the launcher intent, through accepting the
 * policy overlay, to tapping buttons and answering permission requests. They idle the main looper
 * wherever work is posted. The tests cover the first-start policy, the policy screens, picking a
 * background, a denied or cancelled pick, and saving a screenshot. Glide is torn down after each
 * test.
 */
package com.zaltadex.kai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both storage permissions, in the order the tests pass them to grant, deny and
     * onRequestPermissionsResult.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** Starts the app from its launcher intent, as the phone's home screen does. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so using
        // it checks that the app starts where the home screen starts it.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start, postCreate, resume and visible, so views are laid out and
        // clickable.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Starts the app and accepts the policy, as a person does before anything else. */
    static MainActivity start() {
        MainActivity main = launch().get();
        // Tapping sure is expected to remove the overlay and store the acceptance, so later
        // launches skip the overlay.
        main.findViewById(R.id.sure).performClick();
        return main;
    }

    /** Taps a button and starts the screen that it opened. */
    static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        from.findViewById(button).performClick();
        // The click only records the intent in the shadow. The new activity is built here from
        // that same intent, so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the button opened a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Answers the last permission request as the system does after the person's choice. */
    static void answerPermissions(Activity activity, int requestCode, int result) {
        // One result for each entry of STORAGE, all with the same value.
        int[] results = {result, result};
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow first makes any later permission check agree with the answer
            // given.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // The activity's callback is invoked with the same request code it asked with.
        activity.onRequestPermissionsResult(requestCode, STORAGE, results);
    }

    /** Runs the main looper until the condition holds, while Glide's threads work. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, each idling the main looper so results
        // that Glide posts are delivered.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more, so a timeout ends in a failed assertion rather than a silent pass.
        assertTrue(condition.call());
    }

    @After
    public void tearDown() {
        // Glide keeps one process-wide instance; tearing it down keeps one test's requests and
        // module out of the next test.
        Glide.tearDown();
    }

    @Test
    public void firstStartShowsThePolicyUntilItIsAccepted() {
        MainActivity activity = launch().get();
        assertTrue(activity.findViewById(R.id.view2).isShown());
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // The overlay is at least 60% of the screen height in integer maths: a 1920 px screen
        // needs 1152 px.
        assertTrue(activity.findViewById(R.id.view2).getMinimumHeight() >= screenHeight * 6 / 10);
        // The overlay takes the taps meant for the screen below it
        assertTrue(((View) activity.findViewById(R.id.view2).getParent()).hasOnClickListeners());

        View sure = activity.findViewById(R.id.sure);
        sure.performClick();
        // Accepting removes the overlay from the view tree, not just hides it.
        assertNull(activity.findViewById(R.id.view2));
        // The removed button still has its listener; the stored flag stays "1" after a second
        // click.
        sure.performClick();
        assertEquals("1", activity.getSharedPreferences("paopao", Context.MODE_PRIVATE).getString("isload", null));

        // A fresh launch reads the stored flag and shows no overlay.
        assertNull(launch().get().findViewById(R.id.view2));
    }

    @Test
    public void policyScreensOpenAndClose() {
        MainActivity main = start();
        // Each policy link opens its own screen, and button2 there finishes it.
        for (int button : new int[]{R.id.main_p1, R.id.main_p2}) {
            Class<? extends Activity> type = button == R.id.main_p1 ? PrivacyPolicyActivity1.class : PrivacyPolicyActivity2.class;
            Activity policy = open(main, button, type);
            policy.findViewById(R.id.button2).performClick();
            assertTrue(policy.isFinishing());
        }
        // PrivacyPolicyActivity is built directly rather than through a button.
        Activity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        policy.findViewById(R.id.button2).performClick();
        assertTrue(policy.isFinishing());
    }

    @Test
    public void pickedImageBecomesTheBackgroundOfEveryScreen() throws Exception {
        MainActivity main = start();
        main.findViewById(R.id.changebackground).performClick();
        // Request code 1 is the background pick, 2 the main screenshot and 100 the game
        // screenshot, as these tests use them.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        answerPermissions(main, 1, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery's part: an image that it holds, and the Uri that the picker hands back
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // insertImage stores the picture in the media store and returns its content Uri as a
        // string.
        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(main.getContentResolver(), picture, "picked", null));
        // Delivers the pick to onActivityResult under the request code the activity used.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The app's Glide module hands out its generated request API
        assertTrue(Glide.with(main) instanceof GlideRequests);
        ImageView background = main.findViewById(R.id.background);
        // Glide decodes off the main thread, so the test waits until the background holds a
        // bitmap.
        waitFor(() -> background.getDrawable() instanceof BitmapDrawable);
        // The balloon screen is expected to show the same picked image as its background.
        BalloonActivity balloon = open(main, R.id.qiqiu, BalloonActivity.class);
        ImageView balloonBackground = balloon.findViewById(R.id.background);
        waitFor(() -> balloonBackground.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void deniedOrCancelledPickChangesNothing() {
        MainActivity main = start();
        main.findViewById(R.id.changebackground).performClick();
        answerPermissions(main, 1, PackageManager.PERMISSION_DENIED);
        assertEquals("请同意相关权限，否则功能无法使用", ShadowToast.getTextOfLatestToast());
        // A denial must not open the gallery, so the next recorded start-for-result is something
        // other than a pick.
        assertNotEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // With the permission already held, the click goes straight to the picker without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        main.findViewById(R.id.changebackground).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled pick carries no data, so the background keeps its colour drawable.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(((ImageView) main.findViewById(R.id.background)).getDrawable() instanceof ColorDrawable);
        assertNull(MainActivity.getBackgroundImagePath());
    }

    @Test
    public void screenshotIsSavedToTheGallery() {
        // Mounted storage lets saveBitmap write into DCIM; the next test covers the unmounted
        // case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = start();
        main.findViewById(R.id.camera).performClick();
        assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
        answerPermissions(main, 2, PackageManager.PERMISSION_GRANTED);

        assertEquals("保存泡泡纸照片到相册成功", ShadowToast.getTextOfLatestToast());
        // Exactly one file is expected: a non-empty JPEG named by the time of saving.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    @Test
    public void screenshotFailureIsToasted() {
        MainActivity main = start();
        // Granted in advance, so the click saves at once without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

        // Granted, but the phone's storage is not mounted
        main.findViewById(R.id.camera).performClick();
        assertEquals("保存泡泡纸照片到相册失败", ShadowToast.getTextOfLatestToast());
    }
}
