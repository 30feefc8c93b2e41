package com.zaltadex.kai.screenrecorderlibrary29;

import com.zaltadex.kai.screenrecorderlibrary.ScreenRecorderHelper;

/**
 * Ends the screen capture when the app's main screen goes away.
 */
public class ScreenCaptureManager {
    private static final ScreenCaptureManager INSTANCE = new ScreenCaptureManager();

    public static ScreenCaptureManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stops a capture that still runs, so its file is complete. Does nothing when none runs.
     */
    public void stop() {
        // A null context is fine, as getInstance ignores it; false keeps a running recording, and
        // the failure when none runs is ignored.
        ScreenRecorderHelper.getInstance(null, false).stopRecord(new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
            }

            @Override
            public void onChangeFailed() {
            }
        });
    }
}
