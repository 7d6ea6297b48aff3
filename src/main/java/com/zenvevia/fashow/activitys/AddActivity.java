/*
 * Screen for adding a new display text or editing a stored one, chosen by the "id" extra read in
 * onCreate: -1 means add, and any other value names the row to load. onCreate binds the store and
 * item id, then initViews finds the views, attaches the listeners, loads the stored item when
 * editing and requests hot words for the shown language. The speed, interval and ASCII-type fields
 * are kept in step with the seek bars and popups, and a text watcher keeps the input within
 * maxBytes of width as measured by AppUtils.getDisplayWidth. Save builds a DisplaySettings from
 * the labels and fields, inserts or updates it through TextInfoStore and closes the screen;
 * preview shows the text in a dialog without saving.
 */
package com.zenvevia.fashow.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.adapter.HotwordAdapter;
import com.zenvevia.fashow.db.TextInfoStore;
import com.zenvevia.fashow.models.DisplaySettings;
import com.zenvevia.fashow.network.HotwordsCallback;
import com.zenvevia.fashow.network.HotwordsLoader;
import com.zenvevia.fashow.network.HttpManager;
import com.zenvevia.fashow.protocols.UnitCount;
import com.zenvevia.fashow.ui.AppUtils;
import com.zenvevia.fashow.ui.StatusBarUtils;
import com.zenvevia.fashow.views.AddTextPopupWindow;
import com.zenvevia.fashow.views.PreviewDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑添加文本界面
 */
public class AddActivity extends Activity implements View.OnClickListener {
    // 最多输入60字节
    private int maxBytes = 60;

    /**
     * Set to this activity in onCreate before initViews, since every later step reads resources
     * and the store through it.
     */
    private Context context;
    private RelativeLayout backLayout;
    private RelativeLayout addTextLayout;
    private RelativeLayout previewLayout;
    private RelativeLayout emptyTextLayout;
    private EditText textInput;           // 编辑内容
    private ListView hotWordListView;

    private TextView byteCountText;
    private TextView languageText;
    private TextView speedText;
    private TextView intervalText;
    private TextView asciiTypeText;
    private TextView fontSizeText;
    private TextView modeText;
    private TextView effectsText;
    private TextView titleText;

    private LinearLayout languageLayout;
    private LinearLayout fontSizeLayout;
    private LinearLayout ascllTypeLayout;
    private LinearLayout modeLayout;
    private LinearLayout effectsLayout;
    private LinearLayout saveLayout;

    private SeekBar speedSeekBar;
    private SeekBar intervalSeekBar;
    private AddTextPopupWindow popupWindow;
    private HotwordAdapter hotWordAdapter;
    private List<String> hotWords;                       // 热词

    private TextInfoStore store;
    /**
     * Read from the "id" extra in onCreate; initViews, loadText and the save action all branch on
     * or read this value.
     */
    private int itemId;                // 编辑项ID，-1表示添加.

    // 速度级别
    private int speedLevel = 1;
    // 间隔级别
    private int intervalLevel = 0;
    // ASCII字符类型
    private int asciiType = 0;

    // 匹配速度等级和进度条
    private int progressToSpeedLevel(int progress) {
        // Each band of 20 maps to one level, and everything from 60 up is level 4; for example,
        // progress 35 falls in the 20 to 39 band and gives level 2.
        int speedLevel = 1;
        if (progress < 20) {
            speedLevel = 1;
        } else if (progress >= 20 && progress < 40) {
            speedLevel = 2;
        } else if (progress >= 40 && progress < 60) {
            speedLevel = 3;
        } else {
            speedLevel = 4;
        }
        return speedLevel;
    }

    /**
     * 截取不超过最大字节数的字符串
     *
     * @param str  字符串
     * @param maxbytes 最大限定的字节数
     * @param asciiType ASCII字符类型
     * @return <code>string</code>返回的字符串
     */
    private String getSubString(String str, int maxbytes,int asciiType) {
        // Returns the input unchanged when it is null, empty or already within maxbytes, so the
        // loop below only runs on text that is too wide.
        if (str == null || str.length() == 0 || AppUtils.getDisplayWidth(str,asciiType) <= maxbytes) {
            return str;
        }
        String result = "";
        int charCount = 0;
        // Adds the width of one character at a time and cuts just before the character that pushes
        // the total past maxbytes; with a width of 2 per character and maxbytes 60, the total
        // reaches 62 at index 30, so the first 30 characters are kept.
        for (int i = 0; i < str.length(); i++) {
            charCount += AppUtils.getDisplayWidth(str.substring(i,i+1),asciiType);
            if (charCount > maxbytes) {
                result = str.substring(0, i);
                break;
            }
        }
        return result;
    }

    // 初始化控件
    private void initViews() {
        hotWordListView = (ListView) findViewById(R.id.hotword_listview);
        addTextLayout = (RelativeLayout) findViewById(R.id.lr_add_text);
        speedSeekBar = (SeekBar) findViewById(R.id.seekbar_speed);
        intervalSeekBar = (SeekBar) findViewById(R.id.seekbar_interval);
        textInput = (EditText) findViewById(R.id.et_text);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        previewLayout = (RelativeLayout) findViewById(R.id.rl_preview);
        emptyTextLayout = (RelativeLayout) findViewById(R.id.rl_empty_text);

        languageLayout = (LinearLayout) findViewById(R.id.lr_language);
        fontSizeLayout = (LinearLayout) findViewById(R.id.lr_font_size);
        modeLayout = (LinearLayout) findViewById(R.id.lr_mode);
        effectsLayout = (LinearLayout) findViewById(R.id.lr_special_effects);
        ascllTypeLayout = (LinearLayout) findViewById(R.id.lr_ascll_type);

        byteCountText = (TextView) findViewById(R.id.tv_byte);
        languageText = (TextView) findViewById(R.id.tv_language);
        fontSizeText = (TextView) findViewById(R.id.tv_font_size);
        modeText = (TextView) findViewById(R.id.tv_mode);
        effectsText = (TextView) findViewById(R.id.tv_special_effects);
        asciiTypeText = (TextView) findViewById(R.id.tv_ascll_type);
        speedText = (TextView) findViewById(R.id.tv_speed);
        intervalText = (TextView) findViewById(R.id.tv_interval);
        saveLayout = (LinearLayout) findViewById(R.id.lr_save);
        titleText = (TextView) findViewById(R.id.tv_title);

        // The listeners come first, so that the watcher counts and limits a loaded text.
        setListeners();
        // In edit mode loadText fills the views from the stored row; in add mode the layout's
        // initial labels and the field defaults stay.
        if (itemId == -1) {
            titleText.setText(context.getResources().getString(R.string.add));
        } else {
            titleText.setText(context.getResources().getString(R.string.editor));
            loadText();
        }
        // Runs in both modes and after loadText, so when editing, the request uses the language
        // label just loaded.
        loadHotWords();
    }

    /**
     * 限制输入字符为60字节
     * @param s 编辑内容
     * @param asciiType  ASCII字符类型
     */
    private void limitText(Editable s, int asciiType) {
        // Measures the trimmed text, and when it is too wide, replaces the whole content with the
        // longest prefix that fits.
        Editable t = textInput.getText();
        String strNew = s.toString().trim();
        if (AppUtils.getDisplayWidth(strNew,asciiType) > maxBytes) {
            // setText moves the cursor, so the old end position is read before the content is
            // replaced.
            int selectionStart = Selection.getSelectionEnd(t);
            strNew = getSubString(t.toString().trim(), maxBytes,asciiType);
            if (strNew.length() <= maxBytes) {
                // setText fires the watcher again; the nested limitText call finds the text within
                // the limit and leaves it unchanged.
                textInput.setText(strNew);
                t = textInput.getText();

                int tNewLength = t.length();
                // The old cursor may lie beyond the shortened text, and Selection.setSelection
                // needs an index no greater than the length.
                if (selectionStart > tNewLength) {
                    selectionStart = tNewLength;
                }
                Selection.setSelection(t, selectionStart);
            }
        }
    }

    // 弹出单行可滑动列表
    private void showPopup(List<String> list, String value, TextView textView) {
        // The popup opens at the bottom of the add layout while dimWindow lowers the activity's
        // alpha to 0.3; the dismiss listener sets it back to 1, so closing the popup in any way
        // restores it.
        popupWindow = new AddTextPopupWindow(context, list, value, textView);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.dir_popuwindow_anim);
        popupWindow.showAtLocation(addTextLayout, Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 恢复透明度
                restoreWindowAlpha();
            }
        });

        popupWindow.setOnLoopViewListener(new AddTextPopupWindow.OnLoopViewListener() {
            @Override
            public void confirm(String str, TextView textView) {
                // The popup is closed before the choice is applied; an empty choice or a missing
                // target view leaves the label unchanged.
                popupWindow.dismiss();
                if (textView == null) {
                    return;
                }
                if (str.equals("")) {
                    return;
                }
                textView.setText(str);
                // A new language reloads the hot word list for it; a new ASCII type is parsed from
                // its label, one of "0" to "3" as offered in onClick, into asciiType, which the
                // watcher, preview and save then use.
                if (textView.getId() == R.id.tv_language) {
                    // 加载热词
                    loadHotWords();
                }else if(textView.getId() == R.id.tv_ascll_type){
                    asciiType = Integer.valueOf(str.trim());
                }
            }
        });

        dimWindow();
    }

    // 匹配进度条和速度等级
    private int speedLevelToProgress(int speedLevel) {
        // Returns a progress inside each level's band, so progressToSpeedLevel maps it back to the
        // same level; for example, level 3 gives 52, which lies in the 40 to 59 band. Any other
        // level gives 0.
        int progress = 0;
        switch (speedLevel) {
            case 1:
                progress = 0;
                break;
            case 2:
                progress = 26;
                break;
            case 3:
                progress = 52;
                break;
            case 4:
                progress = 80;
                break;
        }
        return progress;
    }

    // 添加控件监听
    private void setListeners() {
        // All the row and button layouts share this activity's onClick, which tells them apart by
        // view id.
        backLayout.setOnClickListener(this);
        previewLayout.setOnClickListener(this);
        emptyTextLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        fontSizeLayout.setOnClickListener(this);
        modeLayout.setOnClickListener(this);
        effectsLayout.setOnClickListener(this);
        ascllTypeLayout.setOnClickListener(this);
        saveLayout.setOnClickListener(this);

        /**
         * 拖动速度变化
         */
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 根据进度条值显示速度
                speedLevel = progressToSpeedLevel(progress);
                // The level is recomputed on every progress change, including setProgress calls
                // made from code, so the field and label follow the bar.
                speedText.setText(String.valueOf(speedLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 根据速度等级定位进度条
                int realProgress = speedLevelToProgress(speedLevel);
                // On release the thumb snaps to the fixed progress of the level it was in;
                // released at 35 (level 2), it moves to 26.
                seekBar.setProgress(realProgress);
            }
        });

        /**
         * 拖动间隔变化
         */
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 显示当前间隔级别
                intervalLevel = progressToIntervalLevel(progress);
                intervalText.setText(String.valueOf(intervalLevel));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 定位到离松手范围最近的间隔级别
                int realProgress = intervalLevelToProgress(intervalLevel);
                // Snaps in the same way as the speed bar: released at 65, it gives level 3 and the
                // bar moves to 73.
                seekBar.setProgress(realProgress);
            }
        });

        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The counter shows the trimmed text's width against maxBytes, such as "12/60",
                // and is refreshed before afterTextChanged cuts anything.
                int stringLength = AppUtils.getDisplayWidth(charSequence.toString().trim(),asciiType);
                byteCountText.setText(stringLength + "/" + maxBytes);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, whether typed, pasted, a chosen hot word or loaded text, is cut back
                // to maxBytes here using the current asciiType.
                limitText(editable,asciiType);
            }
        });

        //设置列表item的监听
        hotWordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The click replaces the whole input with the chosen word, which then passes
                // through the watcher and may be shortened.
                if (hotWords != null && hotWords.size() > 0) {
                    textInput.setText(hotWords.get(i));
                }
            }
        });
    }

    // 匹配间隔等级和进度条
    private int progressToIntervalLevel(int progress) {
        // Bands of 20 map to levels 0 to 4, and any progress of 100 or more gives level 5; for
        // example, 65 falls in the 60 to 79 band and gives level 3.
        int level;
        if (progress < 20) {
            level = 0;
        } else if (progress >= 20 && progress < 40) {
            level = 1;
        } else if (progress >= 40 && progress < 60) {
            level = 2;
        } else if (progress >= 60 && progress < 80) {
            level = 3;
        } else if (progress >= 80 && progress < 100) {
            level = 4;
        } else {
            level = 5;
        }
        return level;
    }

    // 保存新文本到数据库
    private void saveNewText() {
        // Every setting is read from the label texts on screen and the level fields, so what is
        // stored is what the screen shows at the moment of saving.
        String content = textInput.getText().toString().trim();
        String language = languageText.getText().toString().trim();
        String mode = modeText.getText().toString().trim();
        String effect = effectsText.getText().toString().trim();
        String fontSize = fontSizeText.getText().toString().trim();

        // Empty or blank input shows a prompt and keeps the screen open; nothing is stored.
        if (content.equals("")) {
            AppUtils.showToast(context, context.getResources().getString(R.string.please_enter_text));
            return;
        }

        DisplaySettings info = new DisplaySettings();
        info.setText(content);
        // A new row takes its id from store.getNextId().
        info.setId(store.getNextId());
        // Only the label "12" gives 12; any other label is stored as 16.
        info.setFontSize(fontSize.equals("12") ? 12 : 16);
        info.setLanguage(UnitCount.getDaoIndex(context,language));
        info.setMode(UnitCount.getDaoIndex(context,mode));
        info.setEffect(UnitCount.getDaoIndex(context,effect));
        info.setSpeed(speedLevel);
        info.setInterval(intervalLevel);
        // New texts start unchecked.
        info.setChecked(0);
        info.setAsciiType(asciiType);

        store.insertTextInfo(info);
        AppUtils.showToast(context, context.getResources().getString(R.string.save_ok));
        // The screen closes after the insert, with the same exit animation as the back action.
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
    }

    // 定位间隔进度条
    private int intervalLevelToProgress(int intervalLevel) {
        // Each level's progress sits inside its band in progressToIntervalLevel; for example,
        // level 2 gives 48 in the 40 to 59 band, and level 5 gives 120, which maps back to 5. Any
        // other level gives 0.
        int progress = 0;
        switch (intervalLevel) {
            case 0:
                progress = 0;
                break;
            case 1:
                progress = 22;
                break;
            case 2:
                progress = 48;
                break;
            case 3:
                progress = 73;
                break;
            case 4:
                progress = 97;
                break;
            case 5:
                progress = 120;
                break;
        }

        return progress;
    }

    // 保存已编辑的文本
    private void saveEditedText() {
        // Builds the row the same way as saveNewText, but keeps itemId and writes the row with
        // updateTextInfo.
        String content = textInput.getText().toString().trim();
        String language = languageText.getText().toString().trim();
        String mode = modeText.getText().toString().trim();
        String effect = effectsText.getText().toString().trim();
        String fontSize = fontSizeText.getText().toString().trim();

        if (content.equals("")) {
            AppUtils.showToast(context, context.getResources().getString(R.string.please_enter_text));
            return;
        }

        DisplaySettings info = new DisplaySettings();
        info.setText(content);
        info.setId(itemId);
        info.setFontSize(fontSize.equals("12") ? 12 : 16);
        info.setLanguage(UnitCount.getDaoIndex(context,language));
        info.setMode(UnitCount.getDaoIndex(context,mode));
        info.setEffect(UnitCount.getDaoIndex(context,effect));
        info.setSpeed(speedLevel);
        info.setInterval(intervalLevel);
        // The checked flag is set to 0 here as well, so saving an edit leaves the item unchecked.
        info.setChecked(0);
        info.setAsciiType(asciiType);

        store.updateTextInfo(info);
        AppUtils.showToast(context, context.getResources().getString(R.string.save_ok));
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
    }

    // 加载文本内容
    private void loadText() {
        // When no row exists for itemId, nothing is filled in and the labels keep their layout
        // values.
        DisplaySettings info = store.getTextInfo(itemId);
        if (info == null) {
            return;
        }

        String language = UnitCount.getDaoString(context,info.getLanguage());

        int fontSize = info.getFontSize();

        String mode = UnitCount.getDaoString(context,info.getMode());
        String effect = UnitCount.getDaoString(context,info.getEffect());
        // 速度级别
        speedLevel = info.getSpeed();
        // 间隔级别
        intervalLevel = info.getInterval();
        // Ascll种类
        asciiType = info.getAsciiType();

        // Each setting that maps to an empty name or lies out of range is replaced by a default
        // and written back to the store at once, before any save; here the language falls back to
        // language1.
        if (language.equals("")) {
            language = context.getResources().getString(R.string.language1);
            // 更新语系
            store.updateLanguage(UnitCount.getDaoIndex(context,language), itemId);
        }

        // A font size other than 12 or 16 becomes 16.
        if (fontSize != 12 && fontSize != 16) {
            fontSize = 16;
            // 更新大小
            store.updateSize(fontSize, itemId);
        }

        if (mode.equals("")) {
            mode = context.getResources().getString(R.string.special_type112);
            // 更新模式
            store.updateSpecialType1(UnitCount.getDaoIndex(context,mode), itemId);
        }

        if (effect.equals("")) {
            effect = context.getResources().getString(R.string.special_type2220);
            // 更新效果
            store.updateSpecialType2(UnitCount.getDaoIndex(context,effect), itemId);
        }

        // Speed outside 1 to 4 is reset to 1 and written with updateSpecialType2Alt; interval
        // outside 0 to 5 below is reset to 0.
        if (speedLevel != 1 && speedLevel != 2
                && speedLevel != 3 && speedLevel != 4) {
            speedLevel = 1;
            // 更新速度级别
            store.updateSpecialType2Alt(speedLevel, itemId);
        }

        if (intervalLevel != 0 && intervalLevel != 1 && intervalLevel != 2
                && intervalLevel != 3 && intervalLevel != 4 && intervalLevel != 5) {
            intervalLevel = 0;
            // 更新间隔级别
            store.updateIntervals(intervalLevel, itemId);
        }

        // ASCII字符类型
        store.updateBold(asciiType,itemId);

        // asciiType is assigned before this setText, so the watcher measures the loaded text with
        // the stored type.
        textInput.setText(info.getText());
        languageText.setText(language);
        fontSizeText.setText(String.valueOf(fontSize));
        modeText.setText(mode);
        effectsText.setText(effect);
        asciiTypeText.setText(String.valueOf(asciiType));
        // 单独处理速度等级
        speedText.setText(String.valueOf(speedLevel));
        intervalText.setText(String.valueOf(intervalLevel));

        // 定位进度条
        int speedProgress = speedLevelToProgress(speedLevel);
        // setProgress calls the bar listeners, which recompute the same level from the band
        // progress.
        speedSeekBar.setProgress(speedProgress);
        int intervalProgress = intervalLevelToProgress(intervalLevel);
        intervalSeekBar.setProgress(intervalProgress);
    }

    // 显示预览
    private void showPreview() {

        // The preview receives only the text, language, font size and ASCII type; speed, interval,
        // mode and effect are not passed.
        String content = textInput.getText().toString().trim();
        String languageName = languageText.getText().toString().trim();
        String fontSizeName = fontSizeText.getText().toString().trim();
        int language = UnitCount.getDaoIndex(context,languageName);
        int fontSize = fontSizeName.equals("12") ? 12 : 16;

        // Any language index outside 1 to 9, the range of the nine options in onClick, falls back
        // to 1.
        if (language <= 0 || language > 9) {
            language = 1;
        }

        if (content.equals("")) {
            AppUtils.showToast(context, context.getResources().getString(R.string.please_enter_text));
            return;
        }

        PreviewDialog dialog = new PreviewDialog(context,content,language,fontSize,asciiType);

        dialog.show();

        // The width is applied to the dialog's window after show, set to MainActivity.screenWidth.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = MainActivity.screenWidth; // 宽度
        dialogWindow.setAttributes(lp);
    }

    // 还原到初始透明度
    private void restoreWindowAlpha() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 1f;
        getWindow().setAttributes(lp);
    }

    // 透明窗口
    private void dimWindow() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = 0.3f;
        getWindow().setAttributes(lp);
    }

    // 加载热词
    private void loadHotWords() {
        // 语系索引为0时按1请求
        String language = languageText.getText().toString().trim();
        int lan = UnitCount.getDaoIndex(context,language);
        if(lan == 0){
            lan = 1;
        }

        // The request is tagged with getLocalClassName(), the same tag that onDestroy cancels;
        // results come back through the callback and are posted to handler as message 0 for
        // success or 1 for failure.
        HotwordsLoader.loadHotwords(context, getLocalClassName(), lan, new HotwordsCallback() {

            @Override
            public void onSuccess(List<String> hotWords) {
                // The list is stored before the message is sent, so the handler reads the new
                // words.
                AddActivity.this.hotWords = hotWords;
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onFailure() {
                handler.sendEmptyMessage(1);
            }
        });
    }

    /**
     * Created without a Looper argument while the activity is constructed, so messages are handled
     * on the thread that created the activity, and the list view and toasts are touched there
     * whichever thread the callback used.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each success builds a fresh adapter, so the list shows the latest result.
                    hotWordAdapter = new HotwordAdapter(context, hotWords);
                    // 设置列表适配器
                    hotWordListView.setAdapter(hotWordAdapter);
                    break;

                case 1:
                    AppUtils.showToast(context, context.getResources().getString(R.string.no_network));
                    break;

            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    @Override
    public void onBackPressed() {
        // finish and the exit animation run before the default back handling.
        finish();
        overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Each setting row calls showPopup with its option list, the label's current text as the
        // selected value, and the label to update.
        List<String> list;
        String value;
        TextView textView;

        switch (view.getId()) {
            // 返回控件
            case R.id.rl_back:
                finish();
                overridePendingTransition(R.anim.activity_disappear_close, R.anim.activity_bottom_close);
                break;
            // 显示预览
            case R.id.rl_preview:
                showPreview();
                break;
            // 清空文本
            case R.id.rl_empty_text:
                // Clearing also goes through the watcher, which refreshes the counter.
                textInput.setText("");
                break;
            // 语言
            case R.id.lr_language:
                list = new ArrayList<>();
                list.add(context.getResources().getString(R.string.language1));
                list.add(context.getResources().getString(R.string.language2));
                list.add(context.getResources().getString(R.string.language3));
                list.add(context.getResources().getString(R.string.language4));
                list.add(context.getResources().getString(R.string.language5));
                list.add(context.getResources().getString(R.string.language6));
                list.add(context.getResources().getString(R.string.language7));
                list.add(context.getResources().getString(R.string.language8));
                list.add(context.getResources().getString(R.string.language9));
                value = languageText.getText().toString().trim();
                textView = languageText;
                showPopup(list, value, textView);
                break;
            // 大小
            case R.id.lr_font_size:
                list = new ArrayList<>();
                list.add("12");
                list.add("16");
                value = fontSizeText.getText().toString().trim();
                textView = fontSizeText;
                showPopup(list, value, textView);
                break;
            case R.id.lr_ascll_type:
                list = new ArrayList<>();
                list.add("0");
                list.add("1");
                list.add("2");
                list.add("3");
                value = asciiTypeText.getText().toString().trim();
                textView = asciiTypeText;
                showPopup(list, value, textView);
                break;
            // 模式
            case R.id.lr_mode:
                list = new ArrayList<>();
                list.add(context.getResources().getString(R.string.special_type111));
                list.add(context.getResources().getString(R.string.special_type112));
                list.add(context.getResources().getString(R.string.special_type113));
                list.add(context.getResources().getString(R.string.special_type114));
                list.add(context.getResources().getString(R.string.special_type115));
                list.add(context.getResources().getString(R.string.special_type116));

                value = modeText.getText().toString().trim();
                textView = modeText;
                showPopup(list, value, textView);
                break;
            // 效果
            case R.id.lr_special_effects:
                list = new ArrayList<>();
                list.add(context.getResources().getString(R.string.special_type2220));
                list.add(context.getResources().getString(R.string.special_type2221));
                list.add(context.getResources().getString(R.string.special_type2231));
                list.add(context.getResources().getString(R.string.special_type2232));
                value = effectsText.getText().toString().trim();
                textView = effectsText;
                showPopup(list, value, textView);
                break;
            // 保存
            case R.id.lr_save:
                // itemId -1 inserts a new row; any other id updates that row.
                if (itemId == -1) {
                    saveNewText();
                } else {
                    saveEditedText();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set, and store and itemId are ready before initViews, which branches on
        // itemId and may call loadText on the store.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        StatusBarUtils.setStatusBarColor(this, R.color.top_bg);

        context = this;
        store = TextInfoStore.getInstance(context);
        Intent intent = getIntent();
        itemId = intent.getIntExtra("id", -1);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending requests that used this class name as their tag in loadHotWords.
        HttpManager.getInstance().cancelRequests(this.getLocalClassName());
        super.onDestroy();
    }
}
