/*
 * Robolectric tests for screen recording. The play button asks ScreenRecorderHelper for consent
 * under request code 101, and a built projection token answers it. The tests then follow the
 * shared helper, its recorder and CaptureScreenService through starting, stopping, refusal and the
 * main screen going away. The recorder is reached by reflection: from the helper's singleton,
 * through its ScreenRecord, to the setup thread's MediaRecorder, whose shadow gives the state and
 * the output path. Because the helper is process-wide, a recording started on one screen is
 * expected to be stoppable from another.
 */
package com.zaltadex.kai;

import static com.zaltadex.kai.MainActivityTest.launch;
import static com.zaltadex.kai.MainActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.view.View;

import com.zaltadex.kai.screenrecorderlibrary.ScreenRecorderHelper;
import com.zaltadex.kai.screenrecorderlibrary29.CaptureScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordTest {
    /**
     * Toast texts compared exactly: one shown when consent starts a recording, one when stopping
     * saves it.
     */
    static final String STARTED = "视频已开始录制";
    static final String SAVED = "录屏成功，视频已存储到相册";

    @Before
    public void mountStorage() {
        // The recording's file is expected in DCIM on external storage, so each test starts with
        // storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The consent screen's part: a granted projection token, as the system hands it back. */
    static Intent consent() {
        // A local Binder serves as the token that getMediaProjection reads from the result's
        // extra.
        Binder token = new Binder();
        // The proxy returns the Binder for asBinder, the default value of any other primitive
        // return type (read from a one-element array, so 0 or false), and null for void and object
        // returns, so every projection call succeeds quietly.
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null);
        // attachInterface makes queryLocalInterface on the token return the proxy itself, so the
        // stub's asInterface uses it without a remote call.
        token.attachInterface(projection, IMediaProjection.class.getName());
        // The token goes in the extra where getMediaProjection looks for it.
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
    }

    /** Taps play and answers the consent request that it raises. */
    static void record(Activity screen, int result, Intent data) {
        screen.findViewById(R.id.play).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // 101 is the code that startRecord uses; receiveResult hands the answer back under it.
        assertEquals(101, request.requestCode);
        shadowOf(screen).receiveResult(request.intent, result, data);
    }

    static int buttonImage(Activity screen) {
        return shadowOf(screen.findViewById(R.id.play).getBackground()).getCreatedFromResId();
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner reads a static field; any other object reads an instance field of its
        // runtime class.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The MediaRecorder of the last recording that the shared helper started, once it is set up. */
    static ShadowMediaRecorder lastRecorder() throws Exception {
        // getInstance with isNew replaces the helper's ScreenRecord, so this reaches only the
        // latest recording.
        Object screenRecord = field(field(ScreenRecorderHelper.class, "instance"), "screenRecord");
        Thread setup = (Thread) field(screenRecord, "mediaRecordThread");
        // Joining waits until the setup thread has finished, so its recorder field is set before
        // it is read.
        setup.join();
        return shadowOf((MediaRecorder) field(setup, "mMediaRecorder"));
    }

    @Test
    public void playRecordsTheScreenIntoANewVideoFile() throws Exception {
        MainActivity main = MainActivityTest.start();
        record(main, Activity.RESULT_OK, consent());
        assertEquals(STARTED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.stop, buttonImage(main));
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(CaptureScreenService.class.getName(), service.getComponent().getClassName());
        // The service is only recorded as started. Building it and running startCommand here calls
        // onStartCommand, which posts the foreground notification.
        Service capture = Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1).get();
        assertTrue(shadowOf(capture).getLastForegroundNotification() != null);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, lastRecorder().getState());

        // A second tap on play, which now shows stop, stops the recording.
        main.findViewById(R.id.play).performClick();
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, buttonImage(main));
        ShadowMediaRecorder recorder = lastRecorder();
        // The stop path is expected to go as far as releasing the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        File video = new File(recorder.getOutputPath());
        // The video is expected in DCIM on external storage as an .mp4 file.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM"), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
    }

    @Test
    public void refusedOrEmptyConsentRecordsNothing() {
        MainActivity main = MainActivityTest.start();
        // A cancelled consent is expected to show no toast and to leave play showing.
        record(main, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, buttonImage(main));

        // RESULT_OK without a token makes getMediaProjection return null, so onActivityResult
        // reports failure and the failure toast shows.
        record(main, Activity.RESULT_OK, new Intent());
        assertEquals("视频录制失败", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, buttonImage(main));
        assertEquals(false, main.startRecorderVideo);
    }

    @Test
    public void stoppingWithNothingRecordingFails() {
        boolean[] failed = {false};
        // stopRecord checks the helper's status before it touches any recorder, so it reports
        // failure even if no recording was ever set up.
        ScreenRecorderHelper.getInstance(MainActivityTest.start(), false).stopRecord(new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
            }

            @Override
            public void onChangeFailed() {
                failed[0] = true;
            }
        });
        assertTrue(failed[0]);
    }

    @Test
    public void theRecordingIsSharedBetweenTheScreens() throws Exception {
        MainActivity main = MainActivityTest.start();
        record(main, Activity.RESULT_OK, consent());
        // The balloon screen, opened while recording, is expected to show stop and to stop the
        // shared recording itself.
        BalloonActivity balloon = open(main, R.id.qiqiu, BalloonActivity.class);
        assertEquals(R.drawable.stop, buttonImage(balloon));
        balloon.findViewById(R.id.play).performClick();
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, lastRecorder().getState());

        // A screen opened after the stop shows play and can start a new recording.
        PaopaoActivity paopao = open(main, R.id.paopao, PaopaoActivity.class);
        assertEquals(R.drawable.play, buttonImage(paopao));
        record(paopao, Activity.RESULT_OK, consent());
        assertEquals(R.drawable.stop, buttonImage(paopao));
        // On resume, the main screen is expected to read the shared status again and show stop for
        // a recording begun on another screen.
        main.onResume();
        assertEquals(R.drawable.stop, buttonImage(main));
        main.findViewById(R.id.play).performClick();
        assertEquals(SAVED, ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.play, buttonImage(main));
    }

    @Test
    public void leavingTheMainScreenEndsTheRecordingAndTheService() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.findViewById(R.id.sure).performClick();
        record(main, Activity.RESULT_OK, consent());
        // Destroying the main screen is expected to end the running recording and stop the capture
        // service.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, lastRecorder().getState());
        // getNextStoppedService returns a recorded stopService call, so this shows the service was
        // told to stop.
        Intent stopped = shadowOf(main.getApplication()).getNextStoppedService();
        assertEquals(CaptureScreenService.class.getName(), stopped.getComponent().getClassName());
    }
}
