/*
 * Runs a bubble-popping screen. A grid of image bubbles is sized to the game container once its
 * final size is known. Each tap or drag over a bubble swaps it to the selected image and plays a
 * sound, and popping the last bubble opens a dialog that rebuilds the grid. Four style buttons
 * swap the normal and selected image pair and redraw. paopaoImageList holds the grid and
 * paopaoTouchImageList the popped subset, and their sizes are compared to detect completion. The
 * activity also saves screenshots after a storage permission check and starts or stops screen
 * recording through ScreenRecorderHelper, sharing the recording flag with MainActivity.app.
 */
package com.zaltadex.kai;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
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

public class PaopaoActivity extends AppCompatActivity {
    /**
     * Index 0 to 3 of the active style; the completion dialog passes it back to initImageStyle so
     * a rebuilt grid keeps the same look.
     */
    private int currentStyle; //当前的style
    /**
     * Set by initImageStyle before any grid is built, because new bubbles read normalImage and
     * popped ones read selectImage at that moment.
     */
    private int normalImage; //当前的未点击的图片样式
    private int selectImage; //当前的已点击的图片样式
    private FrameLayout layout; //当前图片的容器
    /**
     * Final container size, captured once by the pre-draw listener and reused whenever a style
     * change or completed round redraws the grid; both stay 0 until then.
     */
    private int gameViewWidth;
    private int gameViewHeight;


    List<String> mPermissionList; //未授予的相册权限列表
    private AlertDialog mPermissionDialog;
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,  //相册写权限
            Manifest.permission.READ_EXTERNAL_STORAGE  //相册读权限
    };
    private final int  mRequestCode = 100;//权限请求码
    /**
     * Static reference to the latest created instance, used as the context for new bubbles and for
     * the package name in the settings link.
     */
    private static Activity activity;

    private ScreenRecorderHelper screenRecorderHelper;
    /**
     * Read from MainActivity.app in onCreate and written back by updateVideoUI, so the recording
     * state is shared through that object.
     */
    public Boolean startRecorderVideo;

    private  List<Button> paopaoButtonList; //泡泡button列表
    private List<CustomImage> paopaoImageList; //泡泡images
    /**
     * Holds only bubbles from paopaoImageList, each at most once thanks to the click flag, so
     * equal sizes mean every bubble is popped.
     */
    private List<CustomImage> paopaoTouchImageList; //已点击的泡泡images

    private SoundPool sp;
    /**
     * Maps the key passed to playSound to the sample id that SoundPool.load returned.
     */
    private HashMap<Integer, Integer> soundIds;
    /**
     * Stream id from the latest play call; 0 means SoundPool could not play.
     */
    private int currStreamId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paopao);
        activity = this;

        // The pool and its sample must exist before any bubble can call playSound.
        initSoundPool();

        mPermissionList = new ArrayList<>();
        paopaoImageList = new ArrayList<>();
        paopaoButtonList = new ArrayList<>();
        paopaoTouchImageList = new ArrayList<>();

        // 获取切换样式的泡泡button
        Button paopao1 = findViewById(R.id.paopao1);
        Button paopao2 = findViewById(R.id.paopao2);
        Button paopao3 = findViewById(R.id.paopao3);
        Button paopao4 = findViewById(R.id.paopao4);

        paopaoButtonList.add(paopao1);
        paopaoButtonList.add(paopao2);
        paopaoButtonList.add(paopao3);
        paopaoButtonList.add(paopao4);

        // Measuring with UNSPECIFIED specs gives only the content size, not the final laid-out
        // size, which is why the grid waits for the pre-draw listener below.
        layout = findViewById(R.id.gameView);
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        layout.measure(w,h);

        //初始化默认泡泡样式
        initImageStyle(0,false);

        // 获取最后的View的最终宽和高
        layout.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener()
                {
                    @Override
                    public boolean onPreDraw()
                    {
                        // Removed on the first call so the grid is built once here; later rebuilds
                        // go through initImageStyle and alertReload.
                        layout.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        // 这里获取最终的宽和高
                        gameViewWidth = layout.getWidth();
                        gameViewHeight = layout.getHeight();
                        // 初始化操作
                        beginDrawWithWH(gameViewWidth,gameViewHeight);

                        // Returning true lets this first frame go on to draw.
                        return true;
                    }
                });

        // 点击容器
        FrameLayout layout = findViewById(R.id.touchLayout);
        // A separate touch layer does its own hit testing against every unpopped bubble. Returning
        // true consumes ACTION_DOWN, so the following move events also arrive here and dragging a
        // finger pops each bubble it crosses.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float clickPositionX = event.getX();
                float clickPositionY = event.getY();
                for (int i = 0; i < paopaoImageList.size(); i++) {
                    // 获取图片放置的位置
                    CustomImage paopaoImage = paopaoImageList.get(i);
                    // Popped bubbles are skipped, so a drag that stays on one bubble plays its
                    // sound only once.
                    if (paopaoImage.getClick()){
                        continue;
                    }
                    float width = paopaoImage.getWidth();
                    float height = paopaoImage.getHeight();
                    // getX and getY include the translation set in beginDrawWithWH, so they give
                    // the bubble's placed position in its parent.
                    float paopaoX = paopaoImage.getX();
                    float paopaoY = paopaoImage.getY();
                    // The range excludes the left and top edges and includes the right and bottom:
                    // with x 10 and width 142, a touch x just above 10 up to 152 hits.
                    if (paopaoImage != null && clickPositionX <= width + paopaoX && clickPositionX > paopaoX &&
                            clickPositionY <= height + paopaoY && clickPositionY > paopaoY) {
                        if (!paopaoImage.isClick){
                            paopaoImage.setClick(true);
                            // Mirrors the per-bubble click listener in beginDrawWithWH; both paths
                            // check and set the click flag first, so a bubble is counted once
                            // whichever path pops it.
                            paopaoTouchImageList.add(paopaoImage);
                            paopaoImage.setImageResource(selectImage);
                            paopaoImage.setOnClickListener(null);
                            playSound(1, 0);
                            // Only the pop that completes the grid opens the dialog, since each
                            // bubble joins the popped list just once.
                            if (paopaoTouchImageList.size() == paopaoImageList.size()){
                                alertReload();
                            }
                        }

                    }
                }
                return true;
            }
        });

        // The background image is loaded only when MainActivity supplies a path; otherwise the
        // layout's own background stays.
        String backgroundImagePath = MainActivity.getBackgroundImagePath();
        if (backgroundImagePath != null){
            ImageView backgroundImageView = findViewById(R.id.background);
            Glide.with(this).load(backgroundImagePath).into(backgroundImageView);
        }

        startRecorderVideo = MainActivity.app.startRecorderVideo;
        updateVideoUI(startRecorderVideo);
        // Below Android 10 the helper is obtained once here; on 10 and above video() fetches a new
        // one on each start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, true);
        }
    }

    /**
     * Copies the startRecorderVideo field, not the status argument, to MainActivity.app, then
     * shows the stop icon while status is true and the play icon otherwise.
     */
    private void updateVideoUI(boolean status){
        MainActivity.app.startRecorderVideo = startRecorderVideo;
        Button videoButton = findViewById(R.id.play);
        if (status){
            videoButton.setBackgroundResource(R.drawable.stop);
        }else {
            videoButton.setBackgroundResource(R.drawable.play);
        }
    }

    /**
     * Hides only the button whose position equals index and shows the rest; an index outside 0 to
     * 3 shows all four.
     */
    private void hidePaoPao(int index){
        for (int i = 0; i < paopaoButtonList.size(); i++){
            Button button = paopaoButtonList.get(i);
            if (i == index){
                button.setVisibility(View.INVISIBLE);
            }else {
                button.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * style is an index from 0 to 3. Any other value keeps the previous images but still hides
     * buttons. isRefresh true rebuilds the grid with the new images.
     */
    private void initImageStyle(int style , boolean isRefresh){
        currentStyle = style;
        if (style==0){
            normalImage = R.drawable.paopao_normal;
            selectImage = R.drawable.paopao_select;
        }else if (style == 1){
            normalImage = R.drawable.paopao_normal1;
            selectImage = R.drawable.paopao_select1;
        }else if (style == 2){
            normalImage = R.drawable.paopao_normal2;
            selectImage = R.drawable.paopao_select2;
        }else if (style == 3){
            normalImage = R.drawable.paopao_normal3;
            selectImage = R.drawable.paopao_select3;
        }
        hidePaoPao(style);
        // With isRefresh false, as in onCreate, only the images change; the grid is built later
        // once the size is known.
        if (isRefresh){
            beginDrawWithWH(gameViewWidth, gameViewHeight);
        }
    }

    private void playSound(int i, int loop) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        float streamVolumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both channels use the music stream's current volume over its maximum, e.g. 5 of 15 gives
        // 0.333; a muted stream gives 0.
        float volumeRatio = streamVolumeCurrent / streamVolumeMax;
        Integer integer = soundIds.get(i);
        Log.i("sound", ": " + integer);
        // i is the key into soundIds, and only key 1 is loaded. Priority is 1, loop is the repeat
        // count, and rate is 1.
        currStreamId = sp.play(soundIds.get(i), volumeRatio, volumeRatio, 1, loop, 1);
        Log.i("currStreamId", ": " + String.valueOf(currStreamId));
    }

    private void initSoundPool() {
        // SoundPool.Builder exists from API 21; older devices use the constructor bound to the
        // music stream. Either way up to 50 sounds can play at once, so rapid pops overlap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sp = new SoundPool.Builder().setMaxStreams(50).build();
        } else {
            sp = new SoundPool(50, AudioManager.STREAM_MUSIC, 0);
        }
        soundIds = new HashMap<>();
        // load runs asynchronously and returns the sample id stored under key 1.
        soundIds.put(1, sp.load(this, R.raw.paopaosound, 1));
    }

    /**
     * Rebuilds the grid for the given size: clears old bubbles, works out how many fit per row and
     * column with 10 px gaps, then adds each bubble with its position and click handler.
     */
    private void  beginDrawWithWH(int gameViewWidth,int gameViewHeight){
        // 首先清除当前container
        if (paopaoImageList.size() > 0){
            // Each removed bubble is also dropped from the popped list, so both lists end empty
            // and the new round starts from a zero count.
            for ( int i = paopaoImageList.size() - 1; i >= 0; i--)
            {
                ImageView image = paopaoImageList.get(i);
                paopaoTouchImageList.remove(image);
                paopaoImageList.remove(image);
            }
            layout.removeAllViews();
        }

        // Example for 1080 by 1600: lineNum = 1080 / 150 = 7 per row, itemWidth = (1080 - 80) / 7
        // ≈ 142.86 so 8 gaps of 10 fit, columnNum = (int) (1590 / 152.86) = 10 rows. A width under
        // 150 gives lineNum 0, itemWidth becomes infinite or NaN in float math, columnNum becomes
        // 0 and no bubbles are added.
        int lineNum = gameViewWidth / 150;
        float itemWidth = (float) (gameViewWidth -10*(lineNum+1))/lineNum;
        int columnNum = (int) ((gameViewHeight -10) / (itemWidth +10));

        for (int i = 0; i < columnNum; i++)
        {
            for (int j = 0; j < lineNum; j++){
                CustomImage item = new CustomImage(activity);
                // The cast truncates, so each bubble is slightly smaller than itemWidth, e.g. 142
                // instead of 142.86.
                item.setLayoutParams(new FrameLayout.LayoutParams((int) itemWidth, (int) itemWidth));
                item.setImageResource(normalImage);
                item.setClick(false);
                layout.addView(item);
                paopaoImageList.add(item);
                item.setScaleType(ImageView.ScaleType.FIT_XY);

                // Row i, column j sits at 10 + j * (itemWidth + 10) across and the same formula
                // down; j = 6 gives about 927, with the right edge near 1070 on a 1080 width.
                item.setTranslationY(itemWidth *i + 10 *(i+1)); 	//定义Y轴坐标
                item.setTranslationX(itemWidth *j +10 *(j+1));	//定义X轴坐标
                // Tag is the product of the 1-based row and column, e.g. row 2, column 3 gives 6.
                item.setTag((i+1)*(j+1));
                //点击
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same pop steps as the touch layer; clearing the listener afterwards
                        // means later clicks on this bubble do nothing.
                        CustomImage showImage = (CustomImage) view;
                        if (!showImage.getClick()){
                            showImage.setClick(true);
                            paopaoTouchImageList.add(showImage);
                            showImage.setImageResource(selectImage);
                            showImage.setOnClickListener(null);
                            playSound(1, 0);
                            if (paopaoTouchImageList.size() == paopaoImageList.size()){
                                alertReload();
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * 创建弹出对话框
     * */
    public void alertReload(){
        // Not cancelable, so the round restarts only through the positive button, which rebuilds
        // the grid in the current style with every bubble unpopped.
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setCancelable(false)
                .setMessage("恭喜您戳完所有泡泡,希望您今天获得好心情！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initImageStyle(currentStyle,true);
                    }
                }).create().show();
    }

    //调用回调
    public void onClick(View v) {
        // Dispatches clicks by view id; the four style buttons map in order to style indices 0 to
        // 3.
        switch (v.getId()) {
            case R.id.back:
                back();
                break;
            case R.id.camera:
                photo();
                break;
            case R.id.play:
                video();
                break;
            case R.id.paopao1:
                paopao(0);
                break;
            case R.id.paopao2:
                paopao(1);
                break;
            case R.id.paopao3:
                paopao(2);
                break;
            case R.id.paopao4:
                paopao(3);
                break;
            default:
                System.out.println("click error");
                break;
        }
    }

    /**
     * 根据LayoutParams计算最终显示的MeasureSpec并测量view.
     *
     * @param view 要显示的view
     */
    private void measureView(View view) {
        // Without layout params the view is treated as full width with wrap-content height.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        //getChildMeasureSpec是根据父View的spec和子View的Lp,计算子View的spec
        int widthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int heightSpec;
        // A fixed positive height is measured exactly; MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0
        // all measure unconstrained.
        if (lp.height > 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        } else { // lp.height <= 0
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onDestroy() {
        // The pool is released before teardown and sp is null afterwards, so playSound must not
        // run after this point.
        sp.release();
        sp = null;
        super.onDestroy();
    }

    /**
     * 返回
     */
    private void back() {
        finish();
    }

    /**
     * 保存图片
     */
    private void photo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //6.0及以上需要动态申请权限
            requestPermission();
        } else {
            // Before Android 6.0 the install-time grant is enough, so the screenshot is saved at
            // once.
            saveImage();
        }
    }


    /**
     * 泡泡
     */
    private void paopao(int index) {
        initImageStyle(index,true);
    }

    /**
     * 保存图片
     */
    private void saveImage() {

        // Captures the current screen and reports through a toast whether Util.saveBitmap
        // succeeded.
        Bitmap bitmap = Util.capture(this);
        boolean isSuccess = Util.saveBitmap(this, bitmap);
        String message;
        if (isSuccess) {
            message = "保存当前截图到相册成功";
        } else {
            message = "保存当前截图到相册失败";
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void requestPermission() {
        // 判断哪些权限未授予
        mPermissionList.clear();
        // The ungranted entries are gathered only to decide whether a request is needed.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        /**
         * 判断是否为空
         */
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // Requests the whole permissions array, including entries already granted; the answer
            // arrives in onRequestPermissionsResult under code 100.
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            saveImage();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are ignored here.
        if (mRequestCode == requestCode) {
            boolean flag = false;
            // A single denied entry leads to the settings dialog; an empty grantResults array
            // leaves flag false, so the screenshot is saved.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    flag = true;
                }
            }
            if (flag) {//有权限没有通过
                showPermissionDialog();
            } else {//全部权限通过
                saveImage();
            }
        }
    }

    private void showPermissionDialog() {
        // The dialog is built on the first denial and reused after that.
        if (mPermissionDialog == null) {
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();

                            // Opens this app's details page in system settings so storage access
                            // can be granted by hand.
                            Uri packageURI = Uri.parse("package:" + AppUtil.getPackageName(activity));
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }

    private void cancelPermissionDialog() {
        mPermissionDialog.cancel();
    }

    /**
     * 录屏
     */
    public void video(){
        // Screen recording needs API 21, so older systems get only a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(this, "当前系统版本过低", Toast.LENGTH_SHORT).show();
            return;
        }
        // In the start branch the flag changes only in the listener from
        // recordOldonActivityResult, after the capture request comes back.
        if (!startRecorderVideo){
            //Android 10及以上重新获取录屏实例并初始化录屏服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    screenRecorderHelper.initRecordService(MainActivity.app);
                }
            }
            updateVideoUI(startRecorderVideo);
            screenRecorderHelper.startRecord(this);
        }else {
            updateVideoUI(startRecorderVideo);
            // On Android 10 and above the helper is set only by the start branch, so a stop
            // request without one fetches the instance with false.
            if (screenRecorderHelper == null){
                screenRecorderHelper = ScreenRecorderHelper.getInstance(MainActivity.app, false);
            }
            screenRecorderHelper.stopRecord(new ScreenRecorderHelper.OnRecordStatusChangeListener() {
                @Override
                public void onChangeSuccess() {
                    Toast.makeText(PaopaoActivity.this, "录屏成功，视频已存储到相册", Toast.LENGTH_SHORT).show();
                    // The flag clears only after the helper reports the video stored; on failure
                    // it stays true and the stop icon remains.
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
        // Only request code 101 with RESULT_OK reaches the helper; a cancelled or refused capture
        // leaves the recording flag unchanged.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK){
            recordOldonActivityResult(requestCode, resultCode, data);
        }
    }

    public void recordOldonActivityResult(int requestCode, int resultCode, Intent data){
        // Passes the capture result to the helper; success turns recording on and shows the stop
        // icon, failure resets the flag and the icon.
        screenRecorderHelper.onActivityResult(this, requestCode, resultCode, data, new ScreenRecorderHelper.OnRecordStatusChangeListener() {
            @Override
            public void onChangeSuccess() {
                startRecorderVideo = true;
                updateVideoUI(startRecorderVideo);
                Toast.makeText(PaopaoActivity.this, "视频已开始录制", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onChangeFailed() {
                startRecorderVideo = false;
                updateVideoUI(startRecorderVideo);
                Toast.makeText(PaopaoActivity.this, "视频录制失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
