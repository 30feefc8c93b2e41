/*
 * Runs the home screen. It shows a first-run policy overlay, opens BalloonActivity, PaopaoActivity
 * and the policy screens, sets a background image picked from the gallery, saves a capture from
 * Util.capture to the album, and starts or stops screen recording. onClick dispatches on the
 * clicked view's id. Actions that need storage access ask through EasyPermissions first and resume
 * in onPermissionsGranted. Recording state lives in startRecorderVideo: the record helper's
 * callbacks update it, and updateVideoUI mirrors it on the play button. onActivityResult handles
 * request code 101 for recording and 2 for the picked image.
 */
package com.zaltadex.kai;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.zaltadex.kai.screenrecorderlibrary.ScreenRecorderHelper;
import com.zaltadex.kai.screenrecorderlibrary29.CaptureScreenService;
import com.zaltadex.kai.screenrecorderlibrary29.ScreenCaptureManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 首页
 */
public class MainActivity
        extends AppCompatActivity
        implements EasyPermissions.PermissionCallbacks {
    /**
     * Created in onCreate below Android Q and in video() from Q on; it can still be null when
     * video() reaches its stop branch, which is why that branch makes one.
     */
    private ScreenRecorderHelper screenRecorderHelper;
    /**
     * Storage permissions checked before picking a background or saving the captured image.
     */
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private String[] videopermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.FOREGROUND_SERVICE
    };
    public String backgroundImagePath;
    /**
     * Set to the latest instance in onCreate so getBackgroundImagePath can be called statically;
     * it is null until an activity has been created.
     */
    public static MainActivity app;
    /**
     * Boxed flag set to false in onCreate. onResume unboxes it, so it must be assigned before the
     * first resume. Only the helper's start-success callback sets it to true.
     */
    public Boolean startRecorderVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = this;
        setContentView(R.layout.activity_main);
        startRecorderVideo = false;
        // Below Android Q the record service is prepared up front; from Q on, video() prepares it
        // when recording starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            screenRecorderHelper = ScreenRecorderHelper.getInstance(this, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenRecorderHelper.initRecordService(MainActivity.this);
            }
        }

        showPolicyPopu();

    }
    private View mPolicyView;
    private void showPolicyPopu() {
        // The overlay is shown until the key isload in the paopao preferences reads "1"; a missing
        // key counts as "0".
        SharedPreferences read = getSharedPreferences("paopao", Context.MODE_PRIVATE);
        String isload = read.getString("isload", "0");

        if (isload.equals("1")) {
            return;
        }

        mPolicyView = View.inflate(this, R.layout.policy_layout, null);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT);
        // Swallow clicks so the views underneath the policy overlay stay unreachable
        mPolicyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // addContentView stacks the overlay above the layout set in onCreate and fills the window,
        // so the empty click listener above catches touches meant for the views beneath.
        addContentView(mPolicyView, params);
        View dialogView = mPolicyView.findViewById(R.id.view2);
        DisplayMetrics metrics= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Integer math on the screen height: 1920 px gives 1920*6/10 = 1152 px as the dialog's
        // minimum height. Multiplying before dividing avoids losing the fraction.
        dialogView.setMinimumHeight(height*6/10);
    }

    @Override
    public void onResume() {
        // Refreshes the play or stop icon from startRecorderVideo each time the activity comes
        // back to the foreground.
        updateVideoUI(startRecorderVideo);
        super.onResume();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qiqiu:
                qiqiu();
                break;
            case R.id.paopao:
                paopao();
                break;
            case R.id.changebackground:
                changeBackground();
                break;
            case R.id.camera:
                photo();
                break;
            case R.id.play:
                video();
                break;
            case R.id.main_p1:
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity1.class));
                break;
            case R.id.main_p2:
                startActivity(new Intent(MainActivity.this, PrivacyPolicyActivity2.class));
                break;
            case R.id.sure:
                SharedPreferences nread = getSharedPreferences("paopao", Context.MODE_PRIVATE);

                String isload2 = nread.getString("isload", "0");
                if (isload2.equals("0")) {
                    SharedPreferences.Editor writer = nread.edit();
                    writer.putString("isload", "1");
                    // commit writes synchronously, so showPolicyPopu finds isload = "1" on the
                    // next launch. After that, the overlay is detached from its parent.
                    writer.commit();
                }
                if (mPolicyView != null) {
                    ViewGroup parent = (ViewGroup) mPolicyView.getParent();
                    if (parent != null&&parent instanceof ViewGroup) {
                        parent.removeView(mPolicyView);
                    }
                }
                break;
                default:
                    System.out.println("click error");
        }

    }

    private void privacy() {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void paopao() {
        startActivity(new Intent(this, PaopaoActivity.class));
    }

    private void qiqiu() {
        startActivity(new Intent(this, BalloonActivity.class));
    }

    private void changeBackground() {
        // From Android M, storage access is a runtime permission, so it is checked first; older
        // versions grant it at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPhotoPermission();
        } else {
            goPhotoAlbum();
        }
    }

    private void photo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSaveImagePermission();
        } else {
            saveImage();
        }
    }

    private void saveImage() {
        // The toast reports success or failure according to the boolean returned by
        // Util.saveBitmap.
        boolean isSuccess = Util.saveBitmap(this, Util.capture(this));
        if (isSuccess) {
            Toast.makeText(this, "保存泡泡纸照片到相册成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "保存泡泡纸照片到相册失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void updateVideoUI(boolean isStart) {
        Button playButton = findViewById(R.id.play);
        if (isStart) {
            playButton.setBackgroundResource(R.drawable.stop);
        } else {
            playButton.setBackgroundResource(R.drawable.play);
        }
    }

    public void video() {
        // Recording is not offered below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "当前系统版本过低", Toast.LENGTH_SHORT).show();
            return;
        }

        // Start branch: startRecord does not change the flag. It becomes true only in the success
        // callback set up in recordOldonActivityResult.
        if (startRecorderVideo == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                screenRecorderHelper = ScreenRecorderHelper.getInstance(this, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    screenRecorderHelper.initRecordService(MainActivity.this);
                }
            }
            updateVideoUI(startRecorderVideo);
            screenRecorderHelper.startRecord(MainActivity.this);
        } else {
            // Stop branch: the flag stays true until stopRecord reports success, so a failed stop
            // leaves the button showing recording.
            updateVideoUI(startRecorderVideo);
            if (screenRecorderHelper == null) {
                screenRecorderHelper = ScreenRecorderHelper.getInstance(this, false);
            }
            screenRecorderHelper.stopRecord(new ScreenRecorderHelper.OnRecordStatusChangeListener() {
                @Override
                public void onChangeSuccess() {
                    Toast.makeText(MainActivity.this, "录屏成功，视频已存储到相册", Toast.LENGTH_SHORT).show();
                    startRecorderVideo = false;
                    updateVideoUI(startRecorderVideo);

                }

                @Override
                public void onChangeFailed() {
                    updateVideoUI(startRecorderVideo);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted capture request is passed to the helper; a cancelled one leaves
        // startRecorderVideo unchanged.
        if (requestCode == 101) {//录屏
            if (resultCode == RESULT_OK) {
                recordOldonActivityResult(requestCode, resultCode, data);
            }
        }

        // This request code 2 is the gallery pick from goPhotoAlbum. It does not clash with
        // permission request code 2, because permission results arrive through
        // onRequestPermissionsResult instead.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                // The picked content Uri is turned into a file path, kept for
                // getBackgroundImagePath and loaded by Glide into the background ImageView.
                backgroundImagePath = Util.getRealPathFromUri(this, uri);
                Glide.with(this)
                        .load(backgroundImagePath)
                        .into((ImageView) findViewById(R.id.background));
            }
        }
    }

    public void recordOldonActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper's listener decides the recording state: success sets startRecorderVideo to
        // true and swaps the icon to stop, while failure resets it to false.
        screenRecorderHelper.onActivityResult(MainActivity.this, requestCode, resultCode, data, new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
                startRecorderVideo = true;
                updateVideoUI(startRecorderVideo);
                Toast.makeText(MainActivity.this, "视频已开始录制", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onChangeFailed() {
                startRecorderVideo = false;
                updateVideoUI(startRecorderVideo);
                Toast.makeText(MainActivity.this, "视频录制失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getBackgroundImagePath() {
        // Reads from the last created activity; the value is null until an image has been picked.
        return app.backgroundImagePath;
    }

    private void getPhotoPermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            goPhotoAlbum();
        } else {
            // Request code 1 resumes at goPhotoAlbum in onPermissionsGranted; code 2, used in
            // getSaveImagePermission, resumes at saveImage.
            EasyPermissions.requestPermissions(this, "需要获取您的相册使用权限", 1, permissions);
        }

    }

    private void getSaveImagePermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            saveImage();
        } else {
            EasyPermissions.requestPermissions(this, "需要获取您的相册使用权限", 2, permissions);
        }

    }

    private void goPhotoAlbum() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 2);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the system result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Routes by request code: 1 for picking a background and 2 for saving the image.
        if (requestCode == 1) {
            goPhotoAlbum();
        }
        if (requestCode == 2) {
            saveImage();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Toast.makeText(this, "请同意相关权限，否则功能无法使用", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the capture manager and the capture service together with the activity.
        ScreenCaptureManager.getInstance().stop();
        stopService(new Intent(this, CaptureScreenService.class));
        Log.e("TAG", "stopService");
    }

}
