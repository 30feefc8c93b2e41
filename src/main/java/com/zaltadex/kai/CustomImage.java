/*
 * ImageView subclass for one bubble, carrying a popped flag that the activity's touch and click
 * handlers read through getClick and set through setClick.
 */
package com.zaltadex.kai;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Bubble image with a popped flag. The flag starts false and is only ever set to true.
 */
class CustomImage extends ImageView {
    /**
     * Boxed, yet each constructor runs init, so it holds false from creation.
     */
    public Boolean isClick;

    public CustomImage(Context context) {
        super(context);
        init();
    }

    public CustomImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    private void init() {
        this.isClick = false;
    }

    public Boolean getClick() {
        return this.isClick;
    }

    public void setClick(Boolean click) {
        this.isClick = click;
    }
}
