/*
 * Records the screen and the microphone into an MP4 file through a MediaProjection.
 * startRecorderWithMediaRecorder picks a directory and a timestamp file name, then starts a
 * MediaRecordThread that prepares a MediaRecorder, feeds it the screen through a virtual display
 * and starts it. stopRecorderWithMediaRecorder needs a prior start: it joins that thread, then
 * stops and frees the recorder, the display and the projection. The thread shares the outer
 * mediaRecorder field, filling it during setup and clearing it on failure or release.
 */
package com.zaltadex.kai.screenrecorderlibrary;

import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

class ScreenRecord {
    final int REQUEST_VIDEO = 10;
    final int REQUEST_AUDIO = 11;
    MediaProjectionManager projectionManager;
    private int width;
    private int height;
    private int dpi;
    private MediaRecorder mediaRecorder;
    /**
     * Set on each start from getSaveDirectory, whose result ends in a slash so the file name can
     * be appended directly.
     */
    public String saveFilepath = "";
    public String saveFilename = "";

    private MediaRecordThread mediaRecordThread;

    ScreenRecord() {
    }

    void startRecorderWithMediaRecorder(MediaProjection mediaProjection) {
        Objects.requireNonNull(mediaProjection);
        this.saveFilepath = getSaveDirectory();
        // Milliseconds since the epoch, so two starts a millisecond or more apart get different
        // names.
        this.saveFilename = System.currentTimeMillis() + ".mp4";
        dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        // The frame size is fixed at 720 by 1080, and the bit rate works out to 300 * 8 * 2048 =
        // 4,915,200 bits per second; dpi only goes to the virtual display.
        mediaRecordThread = new MediaRecordThread(720, 1080, 300 * 8 * 2048, dpi, mediaProjection, this.saveFilepath + this.saveFilename);
        mediaRecordThread.start();
    }

    /**
     * Waits for the recording thread's setup, then stops and releases the recorder so the video
     * file is complete.
     */
    void stopRecorderWithMediaRecorder() {
        try {
            mediaRecordThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to release, so resources are freed
            // even when the wait is cut short.
            Thread.currentThread().interrupt();
        }
        mediaRecordThread.release();
    }

    public String getSaveDirectory() {
        String dir;
        // Returns null when external storage is not mounted or the directory cannot be created.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String deviceBrand = android.os.Build.BRAND;
            // Matches only the exact lowercase brand string, unlike the case-insensitive Huawei
            // check; both lead to the DCIM/Camera/ folder.
            if (deviceBrand.equals("xiaomi")) {
                dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
            } else if (deviceBrand.equalsIgnoreCase("Huawei")) {
                dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
            } else {
                dir = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
            }
            if (!new File(dir).exists()) {
                if (!new File(dir).mkdirs()) {
                    return null;
                }
            }
            return dir;
        }
        return null;
    }

    class MediaRecordThread extends Thread {
        private int mWidth, mHeight;
        private final int FRAME_RATE = 60;
        private int mBitRate;
        private int mDpi;
        private String mDstPath;
        private MediaProjection mediaProjection;
        private VirtualDisplay virtualDisplay;
        private MediaRecorder mMediaRecorder;

        MediaRecordThread(int mWidth, int mHeight, int mBitRate, int mDpi, MediaProjection mediaProjection, String mDstPath) {
            this.mWidth = mWidth;
            this.mHeight = mHeight;
            this.mBitRate = mBitRate;
            this.mDpi = mDpi;
            this.mediaProjection = mediaProjection;
            this.mDstPath = mDstPath;
        }

        @Override
        public void run() {
            try {
                initMediaRecorder();
                // The recorder's surface exists only after prepare(), so initMediaRecorder must
                // run first. The virtual display then renders the screen into that surface.
                // Android 14 and later refuse a virtual display until a callback is registered.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                }, new Handler(Looper.getMainLooper()));
                // Sized like the video so screen frames fill the encoded area; it draws into the
                // outer mediaRecorder's surface, the same object as mMediaRecorder.
                virtualDisplay = mediaProjection.createVirtualDisplay("luing", mWidth, mHeight, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mediaRecorder.getSurface(), null, null);
                mMediaRecorder.start();
                Log.d(getClass().getName(), "录屏线程内部开始工作");
            } catch (IllegalStateException | IOException e) {
                Log.d(getClass().getName(), "录制异常" + e.toString());
                // Frees what setup made, so that release() later finds no unstarted recorder to stop.
                mediaRecorder.release();
                mediaRecorder = null;
                // Null here when the failure came before the display was created.
                if (virtualDisplay != null) {
                    virtualDisplay.release();
                    virtualDisplay = null;
                }
            }
        }

        /**
         * Sources must be set before the output format, and the format before the file, size, rate
         * and encoders, with prepare() last; MediaRecorder throws IllegalStateException if this
         * order breaks. Both fields end up holding the same instance.
         */
        void initMediaRecorder() throws IOException {
            mMediaRecorder = new MediaRecorder();
            mediaRecorder = mMediaRecorder;
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);//视频格式
            mediaRecorder.setOutputFile(mDstPath);
            mediaRecorder.setVideoSize(mWidth, mHeight);
            mediaRecorder.setVideoFrameRate(FRAME_RATE);
            mediaRecorder.setVideoEncodingBitRate(mBitRate);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);//音频编码
            mediaRecorder.prepare();
        }

        /**
         * Stops the recorder first so the MP4 is finalized, then frees the display and ends the
         * projection; each field is nulled, so a second call does nothing.
         */
        void release() {
            if (mediaRecorder != null) {
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                // Stopping the projection ends screen capture, so the next start needs a new
                // MediaProjection.
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }


}
