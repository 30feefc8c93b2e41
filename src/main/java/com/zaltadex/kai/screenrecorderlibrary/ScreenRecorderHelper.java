package com.zaltadex.kai.screenrecorderlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.zaltadex.kai.screenrecorderlibrary29.CaptureScreenService;

/**
 * The one screen recorder the screens share: asks for capture consent, starts a ScreenRecord with
 * the granted projection and stops it again.
 */
public class ScreenRecorderHelper {
    /**
     * One helper per process, so a recording started on one screen can be stopped from another.
     */
    private static ScreenRecorderHelper instance;
    private RecordStatus recordStatus = RecordStatus.IDEL;
    private ScreenRecord screenRecord;

    public interface OnRecordStatusChangeListener {
        void onChangeSuccess();

        void onChangeFailed();
    }

    /**
     * isNew sets the helper up afresh for a new recording, unless one is running: that one stays,
     * so whichever screen is open can stop it.
     */
    public static synchronized ScreenRecorderHelper getInstance(Context context, boolean isNew) {
        // The context is never read here, so callers may pass null.
        if (instance == null) {
            instance = new ScreenRecorderHelper();
        }
        // A running recording keeps its ScreenRecord; replacing it would lose the recorder that
        // stopRecord has to stop.
        if (isNew && instance.recordStatus != RecordStatus.RECORDING) {
            instance.recordStatus = RecordStatus.IDEL;
            instance.screenRecord = new ScreenRecord();
        }
        return instance;
    }

    /**
     * From API 29 a projection may only be taken while a foreground service of type
     * mediaProjection runs.
     */
    public void initRecordService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.startForegroundService(new Intent(context, CaptureScreenService.class));
        }
    }

    /**
     * Asks the system for capture consent. The answer comes to the activity's onActivityResult
     * with request code 101.
     */
    public void startRecord(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The caller's onActivityResult must hand request code 101 on to this helper's
        // onActivityResult.
        activity.startActivityForResult(manager.createScreenCaptureIntent(), 101);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, OnRecordStatusChangeListener listener) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Null when consent was refused or the data holds no projection token; the status then
        // stays as it was.
        MediaProjection mediaProjection = manager.getMediaProjection(resultCode, data);
        if (mediaProjection == null) {
            listener.onChangeFailed();
            return;
        }
        // The status turns RECORDING only after the recorder has been started, and stopRecord
        // relies on it.
        screenRecord.startRecorderWithMediaRecorder(mediaProjection);
        recordStatus = RecordStatus.RECORDING;
        listener.onChangeSuccess();
    }

    /**
     * Stops the running recording so its video file is complete. Fails when nothing records.
     */
    public void stopRecord(OnRecordStatusChangeListener listener) {
        // A second stop fails too, since the first leaves the status at STOPRECORDING.
        if (recordStatus != RecordStatus.RECORDING) {
            listener.onChangeFailed();
            return;
        }
        screenRecord.stopRecorderWithMediaRecorder();
        recordStatus = RecordStatus.STOPRECORDING;
        listener.onChangeSuccess();
    }
}
