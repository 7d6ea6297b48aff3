/*
 * Lets the user pick one of three brightness levels (1, 2 or 3) for the Bluetooth device and marks
 * the active level with an icon. onCreate hides all three icons and sends a brightness query.
 * Replies come back through the CommandCallback methods, and onValue passes the "Brightness" key
 * to updateBrightness. A tap on a row sends a new level only when checkConnected passes. Closing
 * by the back row or the back key plays a bottom slide animation.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.bluetooth.CommandCallback;
import com.zenvevia.fashow.ui.StatusBarUtils;

public class SettingBrightneActivity extends Activity implements View.OnClickListener, CommandCallback {
    private Context context;
    private BluetoothHelper bluetoothHelper;
    private RelativeLayout backLayout, lowLayout, inLayout, highLayout;
    private ImageView lowIcon, inIcon, highIcon;


    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        lowLayout = (RelativeLayout) findViewById(R.id.rl_low);
        inLayout = (RelativeLayout) findViewById(R.id.rl_in);
        highLayout = (RelativeLayout) findViewById(R.id.rl_high);
        lowIcon = (ImageView) findViewById(R.id.iv_low);
        inIcon = (ImageView) findViewById(R.id.iv_in);
        highIcon = (ImageView) findViewById(R.id.iv_high);
    }

    /**
     * The view changes run through runOnUiThread, so this is correct whatever thread delivers the
     * callback. Any value outside 1..3, such as 0 or 4, matches no case and leaves the icons as
     * they were.
     */
    private void updateBrightness(final int brightness) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (brightness) {
                    case 1:
                        lowIcon.setVisibility(View.VISIBLE);
                        inIcon.setVisibility(View.GONE);
                        highIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                        lowIcon.setVisibility(View.GONE);
                        inIcon.setVisibility(View.VISIBLE);
                        highIcon.setVisibility(View.GONE);
                        break;
                    case 3:
                        lowIcon.setVisibility(View.GONE);
                        inIcon.setVisibility(View.GONE);
                        highIcon.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }

    private void setListeners() {
        lowLayout.setOnClickListener(this);
        inLayout.setOnClickListener(this);
        highLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        // overridePendingTransition is called right after finish so that this close uses the
        // bottom slide animation rather than the default one.
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
                break;
            case R.id.rl_low:
                // When checkConnected returns false, the method returns without sending anything
                // and the icons stay unchanged.
                if (!bluetoothHelper.checkConnected(context))
                    return;
                // The icon is not updated here. It moves only when onValue later reports
                // the "Brightness" key.
                bluetoothHelper.sendBrightness(1, this);
                break;
            case R.id.rl_in:
                if (!bluetoothHelper.checkConnected(context))
                    return;
                bluetoothHelper.sendBrightness(2, this);
                break;
            case R.id.rl_high:
                if (!bluetoothHelper.checkConnected(context))
                    return;
                bluetoothHelper.sendBrightness(3, this);
                break;
        }
    }

    /**
     * Hides every icon, so no level is marked until the device reports one through onValue.
     */
    private void resetIcons() {
        lowIcon.setVisibility(View.GONE);
        inIcon.setVisibility(View.GONE);
        highIcon.setVisibility(View.GONE);
    }

    /**
     * Left empty because only onValue changes the screen. A send that finishes or fails does not
     * move the icon.
     */
    @Override
    public void onFinished() {
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onValue(String key, int value) {
        // Values that arrive under any other key are ignored.
        if (key.equals("Brightness")) {
            updateBrightness(value);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_brightne);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);

        context = this;
        // A shared instance from getInstance. This activity never creates its own helper.
        bluetoothHelper = BluetoothHelper.getInstance();
        initViews();
        setListeners();
        resetIcons();
        // Sent last, after the views are bound and reset, so the reply can safely update the icons
        // through onValue.
        bluetoothHelper.sendBrightnessQuery(this);
    }
}
