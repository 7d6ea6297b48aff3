/*
 * Shows details of the last stored firmware update, read from SharedPrefsHelper: name, stored
 * size, version, update time, the real size of the stored binary in the app's files directory, and
 * one text line per feature. Every field is filled only when the stored "feature_list" has at
 * least one entry. Otherwise the views keep the text from the layout. Both the back row and the
 * back key close the screen with a left slide animation.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.prefs.SharedPrefsHelper;
import com.zenvevia.fashow.ui.StatusBarUtils;

import java.io.File;

public class UpdateLogActivity extends Activity implements View.OnClickListener {
    private Context context;
    private LinearLayout logContainer;
    private RelativeLayout backLayout;
    private TextView firmwareNameView, versionView, sizeView, firmwareSizeView, updateTimeView;


    private void initViews() {
        logContainer = (LinearLayout) findViewById(R.id.lr_update_log);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout.setOnClickListener(this);
        firmwareNameView = (TextView) findViewById(R.id.tv_log_firmware_name);
        versionView = (TextView) findViewById(R.id.tv_log_version);
        updateTimeView = (TextView) findViewById(R.id.tv_log_time);
        sizeView = (TextView) findViewById(R.id.tv_log_size);
        firmwareSizeView = (TextView) findViewById(R.id.tv_log_firmware_size);

        // The feature list gates the whole block: when it is null or empty, none of the other
        // preferences are read.
        String[] items = SharedPrefsHelper.getStringArray(context, "feature_list");
        if (items != null && items.length > 0) {
            firmwareNameView.setText(SharedPrefsHelper.getString(context, "name"));
            firmwareSizeView.setText(SharedPrefsHelper.getString(context, "size"));
            String version = SharedPrefsHelper.getString(context, "version");
            // An empty version leaves the layout text in place. Otherwise "v" is prefixed, so
            // "1.2" shows as "v1.2".
            if (!version.equals("")) {
                versionView.setText("v" + version);
            }
            updateTimeView.setText(SharedPrefsHelper.getString(context, "update_time"));
            // The binary is looked up by the stored "fileName" directly under getFilesDir().
            String bin = context.getFilesDir() + "/" + SharedPrefsHelper.getString(context, "fileName");
            File file = new File(bin);
            // File.length returns 0 for a missing file, so the size then reads "0.0kb".
            long binSize = file.length();
            float length = binSize / 1024f;
            // Rounds up to whole kilobytes but keeps the float format. For example, 1500 bytes
            // gives 1.46, then ceil gives 2.0, shown as "2.0kb".
            sizeView.setText((float) Math.ceil(length) + "kb");
            showFeatures(items);
        }
    }

    /**
     * Clears the container first, so a repeated call replaces the lines instead of adding them
     * again. Each entry gets one 14sp TextView.
     */
    private void showFeatures(String[] features) {
        if (features != null && features.length > 0) {
            logContainer.removeAllViews();
            for (int i = 0; i < features.length; i++) {
                TextView textView = new TextView(context);
                textView.setTextColor(context.getResources().getColor(R.color.text_color));
                textView.setTextSize(14);
                textView.setText(features[i]);
                logContainer.addView(textView);
                // The layout params are read only after addView, because the LinearLayout assigns
                // LinearLayout.LayoutParams at that point. The 10 top margin is in raw pixels.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
                lp.topMargin = 10;
                textView.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_left_close);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_log);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);

        // context must be set before initViews, which reads the preferences and builds views
        // through it.
        context = this;
        initViews();
    }
}
