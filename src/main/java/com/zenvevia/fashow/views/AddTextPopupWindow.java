/*
 * Shows a popup with a scrolling wheel (LoopView) of strings, starts the wheel on the entry equal
 * to the given selectedValue, and keeps selectedValue in step with the wheel. Confirm hands the
 * value and the TextView given to the constructor to the registered OnLoopViewListener, while
 * cancel or a touch outside the popup dismisses it. The constructor builds everything in a fixed
 * order: find the views, create the wheel, then attach the handlers.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.activitys.MainActivity;
import com.zenvevia.fashow.timeroller.LoopView;
import com.zenvevia.fashow.timeroller.OnItemSelectedListener;

import java.util.List;

public class AddTextPopupWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Kept only so initLoopView can construct the LoopView.
     */
    private Context context;
    // view
    private View mConvertView;
    private int mWidth;
    private int mHeight;
    /**
     * Changes only when the wheel reports an index inside the list. Confirming without scrolling
     * therefore returns the caller's value even if the list has no such entry: with list [A, B]
     * and value C the wheel shows A, but confirm sends C.
     */
    private String selectedValue = "";

    // controls
    private TextView textView;
    private LinearLayout lr_cancel;
    private LinearLayout lr_confirm;
    private RelativeLayout rl_loopview;
    private LoopView loopView;
    private List<String> listString;

    /**
     * The popup is the full screen width and 220 density-scaled pixels tall, e.g. 660 px at
     * density 3. The init order matters: initViews finds rl_loopview, which initLoopView adds the
     * wheel to, and initEvent can only attach the wheel listener after initLoopView has created
     * it.
     */
    public AddTextPopupWindow(Context context, List<String> listString, String selectedValue, TextView textView) {
        mConvertView = LayoutInflater.from(context).inflate(R.layout.popup_add_text, null);
        setContentView(mConvertView);
        mWidth = MainActivity.screenWidth;
        mHeight = (int) (220 * MainActivity.density);
        setWidth(mWidth);
        setHeight(mHeight);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        this.context = context;
        this.listString = listString;
        this.selectedValue = selectedValue;
        this.textView = textView;

        initViews();
        initLoopView();
        initEvent();
    }

    private void initEvent() {
        lr_cancel.setOnClickListener(this);
        lr_confirm.setOnClickListener(this);

        // Outside touches arrive as ACTION_OUTSIDE and are consumed by dismissing. Every other
        // event returns false, so the popup's own views still receive it.
        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // loopView is only created in initLoopView when the list has items.
        if (loopView == null) {
            return;
        }
        loopView.setListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // An index outside the list leaves the previously selected selectedValue unchanged.
                if (listString != null && listString.size() > 0 && index >= 0 && index < listString.size()) {
                    selectedValue = listString.get(index);
                }
            }
        });

    }

    private void initLoopView() {
        if (listString != null && listString.size() > 0) {
            int initPosition = 0;
            // There is no break, so if several entries equal selectedValue the last match wins. With
            // no match the wheel starts at position 0.
            for (int i = 0; i < listString.size(); i++) {
                if (listString.get(i).equals(selectedValue)) {
                    initPosition = i;
                }
            }
            // The wheel fills rl_loopview and is centred in it.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            loopView = new LoopView(context);
            loopView.setItems(listString, 5);
            loopView.setInitPosition(initPosition);//设置默认选中项
            loopView.setTextSize(18);
            rl_loopview.addView(loopView, layoutParams);
        }
    }

    private void initViews() {
        rl_loopview = (RelativeLayout) mConvertView.findViewById(R.id.rl_loopview);
        lr_cancel = (LinearLayout) mConvertView.findViewById(R.id.lr_cancel);
        lr_confirm = (LinearLayout) mConvertView.findViewById(R.id.lr_confirm);
    }

    @Override
    public void onClick(View v) {
        // Cancel only dismisses. Confirm passes the current selectedValue and the constructor's
        // TextView to the listener but does not dismiss the popup itself; with no listener set,
        // confirm does nothing.
        switch (v.getId()) {
            case R.id.lr_cancel:
                dismiss();
                break;
            case R.id.lr_confirm:
                if (mListener != null) {
                    mListener.confirm(selectedValue, textView);
                }
                break;
        }
    }

    /**
     * Null until setOnLoopViewListener is called.
     */
    private OnLoopViewListener mListener;

    public void setOnLoopViewListener(OnLoopViewListener listener) {
        mListener = listener;
    }

    public interface OnLoopViewListener {
        void confirm(String value, TextView textView);
    }
}
