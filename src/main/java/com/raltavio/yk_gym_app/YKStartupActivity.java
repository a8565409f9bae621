/*
 * Splash screen that lets its layout draw under a transparent status bar with dark status icons.
 * After one second it starts PandoraEntry and finishes itself, so it does not stay on the back
 * stack. The window setup is wrapped in a try block; if it throws, the error is printed and the
 * layout is still shown. setWindowFlag is the helper that turns individual window flags on or off.
 */
package com.raltavio.yk_gym_app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import io.dcloud.PandoraEntry;

public class YKStartupActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE);
            // The translucent status flag is turned on and off again, so the status bar color and
            // system UI flags set in between remain in force.
            setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_ykstartup);
        new Handler().postDelayed(() -> {
            Intent mainIntent = new Intent(this, PandoraEntry.class);
            startActivity(mainIntent);
            finish();
        }, 1000);
    }

    /**
     * Reads the window's layout params and ORs the bits in when on is true or ANDs them out with
     * their complement when it is false. The params are then applied again, because the change
     * takes effect only through setAttributes.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
}
