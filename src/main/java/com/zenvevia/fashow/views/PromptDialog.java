/*
 * Shows a confirm/cancel dialog with a message. setMessage and setOnDialogListener have to be
 * called before the dialog is first shown, because onCreate reads the message only once. The
 * buttons only call the listener, so the dialog stays open unless the listener dismisses it.
 */
package com.zenvevia.fashow.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.fashow.R;

public class PromptDialog extends Dialog {
    private Context context;
    private TextView tv_msg;
    private RelativeLayout rl_cancel, rl_confirm;
    private String msg;
    private DialogOnclickListener mDialogOnclickListener;


    public PromptDialog(Context context) {
        super(context, R.style.Dialog_bocop);
        this.context = context;
    }

    private void initData() {
        // With a null message, tv_msg keeps whatever text the layout gives it.
        if (msg != null) {
            tv_msg.setText(msg);
        }
    }

    private void initEvent() {
        rl_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, tapping the button does nothing.
                if (mDialogOnclickListener != null) {
                    mDialogOnclickListener.onConfirm();
                }
            }
        });
        rl_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogOnclickListener != null) {
                    mDialogOnclickListener.onCancel();
                }
            }
        });
    }

    private void initview() {
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        rl_cancel = (RelativeLayout) findViewById(R.id.rl_cancel);
        rl_confirm = (RelativeLayout) findViewById(R.id.rl_confirm);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prompt_dialog);
        // Views are looked up first, because initData and initEvent use them.
        initview();
        initData();
        initEvent();
    }

    public void setMessage(String msg) {
        this.msg = msg;
    }

    public void setOnDialogListener(DialogOnclickListener mDialogOnclickListener) {
        this.mDialogOnclickListener = mDialogOnclickListener;

    }

    public interface DialogOnclickListener {
        void onConfirm();

        void onCancel();
    }
}
