/*
 * Runs a bubble-popping screen. Once the game view is laid out, it places 30 bubble images at
 * random spots; a touch or click on an unpopped bubble hides it, plays a pop sound and records it,
 * and when all are popped a dialog offers a fresh board. Toolbar buttons switch among four bubble
 * styles and redraw the board, save a screenshot to the gallery after storage permission checks,
 * or start and stop screen recording through ScreenRecorderHelper, whose start result comes back
 * through onActivityResult. paopaoImageList and paopaoTouchImageList are shared by the draw, touch
 * and click paths, and the board is complete when their sizes match.
 */
package com.zaltadex.kai;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.zaltadex.kai.screenrecorderlibrary.ScreenRecorderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BalloonActivity extends AppCompatActivity {
    /**
     * Static reference to the current instance, used as the Context for new bubbles and for the
     * package name in the settings intent.
     */
    private static Activity activity;
    /**
     * Last style index passed to initImageStyle, reused by alertReload so a new board keeps the
     * same look.
     */
    private int currentStyle;
    /**
     * Game view size captured in the pre-draw listener; style changes and reloads redraw with
     * these values, so they stay 0 until the first layout pass.
     */
    private int gameViewHeight;
    private int gameViewWidth;
    private FrameLayout layout;
    private int normalImage;
    private List<Button> paopaoButtonList;
    /**
     * Every bubble on the current board, in creation order.
     */
    private List<CustomImage> paopaoImageList;
    /**
     * Bubbles already popped. An image is added at most once because its click flag is set first,
     * so the board is finished when this list's size reaches paopaoImageList's.
     */
    private List<CustomImage> paopaoTouchImageList;
    private ScreenRecorderHelper screenRecorderHelper;
    private int selectImage;
    private SoundPool sp;
    /**
     * Recording state: it becomes true only after the helper reports a successful start, and false
     * after a successful stop or a failed start.
     */
    public Boolean startRecorderVideo;
    /**
     * Maps the app's sound key, here only 1 for the pop, to the SoundPool sample id.
     */
    private HashMap<Integer, Integer> soundIds = null;
    private int currStreamId = 0;
    /**
     * Storage permissions checked before saving a screenshot; mPermissionList is refilled with the
     * missing ones on each request.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    List<String> mPermissionList = null;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int mRequestCode = 100;
    private AlertDialog mPermissionDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balloon);
        // Set before beginDrawWithWH can run, since bubbles are created with this context.
        activity = this;
        initSoundPool();
        this.mPermissionList = new ArrayList<>();
        this.paopaoImageList = new ArrayList<>();
        this.paopaoButtonList = new ArrayList<>();
        this.paopaoTouchImageList = new ArrayList<>();
        this.layout = findViewById(R.id.gameView);
        this.layout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Style 0 with no refresh, because the view has no size yet; the pre-draw listener
        // performs the first draw.
        initImageStyle(0, false);
        // Draw the bubbles once the game view has its real size
        this.layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed first so the board is drawn only once rather than on every frame;
                // returning true lets this frame draw.
                BalloonActivity.this.layout.getViewTreeObserver().removeOnPreDrawListener(this);
                BalloonActivity.this.gameViewWidth = BalloonActivity.this.layout.getWidth();
                BalloonActivity.this.gameViewHeight = BalloonActivity.this.layout.getHeight();
                BalloonActivity.this.beginDrawWithWH(BalloonActivity.this.gameViewWidth, BalloonActivity.this.gameViewHeight);
                return true;
            }
        });
        // The background image is loaded only when MainActivity provides a path; otherwise the
        // layout's own background stays.
        if (MainActivity.getBackgroundImagePath() != null) {
            Glide.with(this).load(MainActivity.getBackgroundImagePath()).into((ImageView) findViewById(R.id.background));
        }
        findViewById(R.id.touchLayout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                // Checks every bubble, so one event can pop several overlapping bubbles, and since
                // move events reach here too, dragging a finger pops bubbles along its path.
                int i = 0;
                while (i < BalloonActivity.this.paopaoImageList.size()) {
                    CustomImage customImage = BalloonActivity.this.paopaoImageList.get(i);
                    if (!customImage.getClick()) {
                        float swidth = customImage.getWidth();
                        float sheight = customImage.getHeight();
                        // getX and getY include the translation set in beginDrawWithWH, since each
                        // bubble otherwise sits at the frame's top-left corner.
                        float sx = customImage.getX();
                        float sy = customImage.getY();
                        // Pop the bubble if the touch point lies inside its bounds
                        if (customImage != null && x <= swidth + sx && x > sx && y <= sheight + sy && y > sy && !customImage.isClick) {
                            customImage.setClick(true);
                            BalloonActivity.this.paopaoTouchImageList.add(customImage);
                            customImage.setVisibility(View.INVISIBLE);
                            // Dropping the listener keeps a later tap on the invisible view from
                            // reaching the click path.
                            customImage.setOnClickListener(null);
                            BalloonActivity.this.playSound(1, 0);
                            // With 30 bubbles, the 30th pop opens the reload dialog.
                            if (BalloonActivity.this.paopaoTouchImageList.size() == BalloonActivity.this.paopaoImageList.size()) {
                                BalloonActivity.this.alertReload();
                            }
                        }
                    }
                    i++;
                }
                // Returning true claims the whole gesture so later move and up events arrive too.
                return true;
            }
        });
        this.startRecorderVideo = MainActivity.app.startRecorderVideo;
        // Restores the button icon for a recording that may still run from an earlier instance.
        updateVideoUI(this.startRecorderVideo);
        // Below Android 10 the helper is fetched once here; on 10 and later video() fetches it
        // when recording starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            this.screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, true);
        }
    }

    private void updateVideoUI(boolean isStartRecordVideo) {
        // Mirrors the field into the app object, so a new instance of this activity reads the same
        // state in onCreate.
        MainActivity.app.startRecorderVideo = this.startRecorderVideo;
        Button videoBtn = findViewById(R.id.play);
        if (isStartRecordVideo) {
            videoBtn.setBackgroundResource(R.drawable.stop);
        } else {
            videoBtn.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * Styles 0 to 3 each pick a normal and a selected drawable; any other value keeps the previous
     * drawables but is still stored as the current style.
     */
    private void initImageStyle(int style, boolean isRefresh) {
        this.currentStyle = style;
        if (style == 0) {
            this.normalImage = R.drawable.qiqiu;
            this.selectImage = R.drawable.paopao_select;
        } else if (style == 1) {
            this.normalImage = R.drawable.paopao_normal1;
            this.selectImage = R.drawable.paopao_select1;
        } else if (style == 2) {
            this.normalImage = R.drawable.paopao_normal2;
            this.selectImage = R.drawable.paopao_select2;
        } else if (style == 3) {
            this.normalImage = R.drawable.paopao_normal3;
            this.selectImage = R.drawable.paopao_select3;
        }
        // Redraws only when asked, using the stored game view size.
        if (isRefresh) {
            beginDrawWithWH(this.gameViewWidth, this.gameViewHeight);
        }
    }

    private void playSound(int position, int loop) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Plays at the music stream's current volume as a fraction, for example 7 of 15 gives
        // about 0.47 on both channels; priority 1, loop 0 plays once, and rate 1.0 is normal
        // speed.
        float audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float volumeRatio = audioCurrentVolume / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.currStreamId = this.sp.play(this.soundIds.get(position), volumeRatio, volumeRatio, 1, loop, 1.0f);
    }

    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Up to 50 streams at once, so many quick pops can sound together.
            this.sp = new SoundPool.Builder().setMaxStreams(50).build();
        } else {
            this.sp = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
        }
        this.soundIds = new HashMap<>();
        // The sample id returned by load is stored under key 1, which playSound uses for the pop.
        this.soundIds.put(1, this.sp.load(this, R.raw.paopaosound, 1));
    }

    private void beginDrawWithWH(int w, int h) {
        int padding = 10;
        // Clears both lists and the views so a redraw starts with nothing popped; the backward
        // loop removes from the end so indexes stay valid.
        if (this.paopaoImageList.size() > 0) {
            for (int i = this.paopaoImageList.size() - 1; i >= 0; i--) {
                CustomImage customImage = this.paopaoImageList.get(i);
                this.paopaoTouchImageList.remove(customImage);
                this.paopaoImageList.remove(customImage);
            }
            this.layout.removeAllViews();
        }
        // Bubble size comes from fitting as many 160-pixel cells as fit across, with 10-pixel
        // gaps: for w = 1080, numInRow = 6 and width = (1080 - 7 * 10) / 6 ≈ 168.3, so each bubble
        // is 168 pixels square.
        int numInRow = (int) (w / 160.0d);
        float width = (float) (w - ((numInRow + 1) * padding)) / numInRow;
        int i = 0;
        // Always 30 bubbles whatever the screen size; the row count only sets the size, not the
        // placement, so bubbles may overlap.
        while (i < 30) {
            final CustomImage image = new CustomImage(activity);
            image.setLayoutParams(new FrameLayout.LayoutParams((int) width, (int) width));
            image.setImageResource(this.normalImage);
            this.layout.addView(image);
            this.paopaoImageList.add(image);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            double random = Math.random();
            double random2 = Math.random();
            int pos = i + 1;
            // A random offset in [0, h - width + 1), truncated, keeps the bubble inside the view:
            // with h = 1800 and width 168.3 the top edge lands between 0 and 1632.
            image.setTranslationY((int) (random2 * ((h - width) + 1.0f)));
            image.setTranslationX((int) (random * ((w - width) + 1.0f)));
            // Tag holds the 1-based creation index.
            image.setTag(pos);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomImage customImage = (CustomImage) view;
                    // The flag guard keeps the touch and click paths from counting the same bubble
                    // twice.
                    if (!customImage.getClick()) {
                        customImage.setClick(true);
                        customImage.setVisibility(View.INVISIBLE);
                        BalloonActivity.this.playSound(1, 0);
                        customImage.setOnClickListener(null);
                        BalloonActivity.this.paopaoTouchImageList.add(customImage);
                        if (BalloonActivity.this.paopaoTouchImageList.size() == BalloonActivity.this.paopaoImageList.size()) {
                            BalloonActivity.this.alertReload();
                        }
                    }
                }
            });
            // pos is i + 1, so this advances the loop.
            i = pos;
        }
    }

    public void alertReload() {
        // Not cancelable, so the only way out is the button, which redraws a new board with the
        // current style.
        new AlertDialog.Builder(this).setTitle("提示").setCancelable(false).setMessage("恭喜您戳完所有泡泡,希望您今天获得好心情！").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                BalloonActivity.this.initImageStyle(BalloonActivity.this.currentStyle, true);
            }
        }).create().show();
    }

    /**
     * Shared click handler for the toolbar buttons, which the layout binds through android:onClick.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                back();
                return;
            case R.id.camera:
                photo();
                return;
            case R.id.paopao1:
                paopao(0);
                return;
            case R.id.paopao2:
                paopao(1);
                return;
            case R.id.paopao3:
                paopao(2);
                return;
            case R.id.paopao4:
                paopao(3);
                return;
            case R.id.play:
                video();
                return;
            default:
                System.out.println("click error");
                return;
        }
    }

    /**
     * Missing params count as match-parent width and wrap-content height; the width spec comes
     * from getChildMeasureSpec against an unspecified parent, and the height is exact when
     * positive and unspecified otherwise.
     */
    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        child.measure(ViewGroup.getChildMeasureSpec(0, 0, p.width), p.height > 0 ? View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onDestroy() {
        // Frees the pool's native resources; the field is then set to null.
        this.sp.release();
        this.sp = null;
        super.onDestroy();
    }

    private void back() {
        finish();
    }

    private void photo() {
        // From Android 6 storage access is a runtime permission, so it is checked first; older
        // versions save directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        } else {
            saveImage();
        }
    }

    private void paopao(int style) {
        initImageStyle(style, true);
    }

    private void saveImage() {
        // The bitmap from Util.capture goes to Util.saveBitmap, whose boolean picks the success or
        // failure toast.
        if (Util.saveBitmap(this, Util.capture(this))) {
            Toast.makeText(this, "保存泡泡纸照片到相册成功", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "保存泡泡纸照片到相册失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestPermission() {
        this.mPermissionList.clear();
        for (int i = 0; i < this.permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, this.permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                this.mPermissionList.add(this.permissions[i]);
            }
        }
        // If any permission is missing, the whole array is requested, not just the missing ones;
        // the answer arrives in onRequestPermissionsResult.
        if (this.mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, this.permissions, this.mRequestCode);
        } else {
            saveImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.mRequestCode == requestCode) {
            boolean hasPermissionDismiss = false;
            // An empty result array, as when the request is interrupted, has no denial and falls
            // through to saveImage.
            for (int i = 0; i < grantResults.length; i++) {
                // A single denial routes the user to the settings dialog.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                }
            }
            if (hasPermissionDismiss) {
                showPermissionDialog();
            } else {
                saveImage();
            }
        }
    }

    private void showPermissionDialog() {
        // Built once and reused on later denials.
        if (this.mPermissionDialog == null) {
            this.mPermissionDialog = new AlertDialog.Builder(this).setMessage("已禁用权限，请手动授予").setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BalloonActivity.this.cancelPermissionDialog();
                    // Opens this app's details page in system settings, where the user can grant
                    // the permissions.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + AppUtil.getPackageName(BalloonActivity.activity)));
                    BalloonActivity.this.startActivity(intent);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BalloonActivity.this.cancelPermissionDialog();
                }
            }).create();
        }
        this.mPermissionDialog.show();
    }

    private void cancelPermissionDialog() {
        this.mPermissionDialog.cancel();
    }

    public void video() {
        // Recording is not offered below Android 5.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "当前系统版本过低", Toast.LENGTH_SHORT).show();
            return;
        }
        // When starting, the flag stays false until the helper's success callback in
        // recordOldonActivityResult, so the button keeps its play icon meanwhile.
        if (!this.startRecorderVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later a helper is fetched and its recording service set up
                // before every start.
                this.screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    this.screenRecorderHelper.initRecordService(MainActivity.app);
                }
            }
            updateVideoUI(this.startRecorderVideo);
            this.screenRecorderHelper.startRecord(this);
            return;
        }
        updateVideoUI(this.startRecorderVideo);
        // On Android 10 and later a new instance of this activity can reach a stop with no helper
        // yet, because onCreate fetches it only on older versions.
        if (this.screenRecorderHelper == null) {
            this.screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, false);
        }
        this.screenRecorderHelper.stopRecord(new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
                Toast.makeText(BalloonActivity.this, "录屏成功，视频已存储到相册", Toast.LENGTH_SHORT).show();
                // Only a successful stop clears the flag; on failure the flag stays true and the
                // stop icon remains.
                BalloonActivity.this.startRecorderVideo = false;
                BalloonActivity.this.updateVideoUI(BalloonActivity.this.startRecorderVideo);
            }

            @Override
            public void onChangeFailed() {
                BalloonActivity.this.updateVideoUI(BalloonActivity.this.startRecorderVideo);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code handled here. A cancelled capture request doesn't change the
        // recording state.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            recordOldonActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Passes the capture result to the helper, whose callbacks set the recording flag, the icon
     * and a toast.
     */
    public void recordOldonActivityResult(int requestCode, int resultCode, Intent data) {
        this.screenRecorderHelper.onActivityResult(this, requestCode, resultCode, data, new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
                BalloonActivity.this.startRecorderVideo = true;
                BalloonActivity.this.updateVideoUI(BalloonActivity.this.startRecorderVideo);
                Toast.makeText(BalloonActivity.this, "视频已开始录制", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onChangeFailed() {
                BalloonActivity.this.startRecorderVideo = false;
                BalloonActivity.this.updateVideoUI(BalloonActivity.this.startRecorderVideo);
                Toast.makeText(BalloonActivity.this, "视频录制失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
