/*
 * Wraps the policy_layout view in a full-width popup with a fixed height that takes focus and
 * accepts touches outside its own area.
 */
package com.zaltadex.kai;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.constraintlayout.widget.ConstraintLayout;

class PolicyPopu extends PopupWindow {

    private Context context;

    public PolicyPopu(Activity context){
        super(context);
        this.context = context;
        View contentView = LayoutInflater.from(context).inflate(R.layout.policy_layout, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // PopupWindow.setHeight takes pixels, so 200 gives a different visible height on screens
        // of different density.
        setHeight(200);
        setFocusable(true);
        setTouchable(true); // 设置PopupWindow可触摸
        setOutsideTouchable(true); // 设置非PopupWindow区域可触摸
    }

    private ConstraintLayout linear_layout;


}
