/*
 * Shows the activity_privacy_policy1 layout; onClick closes the screen for the view with id
 * button2 and prints a message for any other view.
 */
package com.zaltadex.kai;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity1 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy1);
    }

    //调用回调
    public void onClick(View v) {
        switch (v.getId()) {
            // finish() removes this activity and returns to the one beneath it.
            case R.id.button2:
                finish();
                break;
            default:
                System.out.println("click error");
                break;
        }
    }
}
