/*
 * Shows a modal loading dialog, with a looping twelve-frame animation and a message, that closes
 * itself after a timeout. Each showDialog variant first cancels any pending timeout and closes any
 * dialog already showing, then builds a new dialog and posts one runnable that dismisses it after
 * the given delay, in some variants also running a callback or showing a toast. dismissDialog both
 * closes the dialog and removes that runnable, so a manual close stops the timeout from firing
 * later. When the dialog is built as cancellable, the back key opens a confirmation prompt, and
 * confirming it stops Bluetooth sending and closes both dialogs.
 */
package com.zenvevia.fashow.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevia.fashow.R;
import com.zenvevia.fashow.bluetooth.BluetoothHelper;
import com.zenvevia.fashow.ui.AppUtils;

public class RoundProcessDialog {

    private Context context;
    private Handler handler;
    private Dialog mDialog;
    /**
     * The single pending timeout; each new showDialog replaces it, so at most one is posted by
     * this instance at a time.
     */
    private Runnable runnable;
    private AnimationDrawable mAnimation;
    private ImageView iv_route;
    private TextView tv_msg;
    /**
     * True while the stop prompt is open, so repeated back presses never stack several prompts.
     */
    private boolean isDialogShow = false;
    private void showStopPrompt() {
        if (isDialogShow) return;
        isDialogShow = true;
        final PromptDialog dialog = new PromptDialog(context);
        dialog.setMessage(this.context.getResources().getString(R.string.dialog_msg1));
        dialog.setOnDialogListener(new PromptDialog.DialogOnclickListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                // Clearing the flag lets a later back press open the prompt again.
                isDialogShow = false;
            }

            @Override
            public void onConfirm() {
                // Confirming stops the command queue and closes the loading dialog as well as the
                // prompt.
                BluetoothHelper.getInstance().stopSending();
                // Also removes the pending timeout, so no timeout toast appears after the user has
                // stopped the operation.
                RoundProcessDialog.this.dismissDialog();
                dialog.dismiss();
                isDialogShow = false;
            }
        });
        dialog.show();
    }

    public RoundProcessDialog(Context context) {
        this.context = context;
        // The no-argument Handler binds to the constructing thread's looper, so every timeout
        // runnable runs on that thread.
        handler = new Handler();
    }

    /**
     * Does nothing to the dialog when none has been built yet, and still cancels any posted
     * timeout.
     */
    public void dismissDialog() {
        if (mDialog != null) {
            Log.d("TAG", "------------------->" +mDialog.isShowing());
            if (mDialog.isShowing()) {
                Log.d("TAG", "------------------->" + 2);
                mDialog.dismiss();
            }
        }
        if (runnable != null && handler != null){
            handler.removeCallbacks(runnable);
        }
    }

    public boolean isShowing(){
        if (mDialog != null && mDialog.isShowing()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Non-cancellable variant: time is the delay in milliseconds, so time 3000 closes the dialog
     * after three seconds unless dismissDialog runs first.
     */
    public void showDialog(int time,int loadingRes){
        if (handler == null){
            return;
        }
        // Without this, an earlier call's timeout could close the dialog this call is about to
        // show.
        if (runnable!=null){
            handler.removeCallbacks(runnable);
        }
        // showRoundProcessDialog overwrites mDialog, so an old dialog left showing would lose its
        // only reference and never be dismissed here.
        if (isShowing()){
            dismissDialog();
        }
        showRoundProcessDialog(loadingRes,false);
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        };
        handler.postDelayed(runnable,time);
    }


    /**
     * On timeout the callback runs first, then the dialog closes and the timeOutRes string is
     * toasted; a null callback is skipped.
     */
    public void showDialog(int time,int loadingRes,final int timeOutRes,final TimeOutCallbacks mTimeOutCallbacks){
        if (handler == null){
            return;
        }
        if (runnable!=null){
            handler.removeCallbacks(runnable);
        }
        if (isShowing()){
            dismissDialog();
        }
        showRoundProcessDialog(loadingRes,false);
        runnable = new Runnable() {
            @Override
            public void run() {
                if (mTimeOutCallbacks!=null){
                    mTimeOutCallbacks.onTimeOut();
                }
                dismissDialog();
                AppUtils.showToast(context,context.getResources().getString(timeOutRes));
            }
        };
        handler.postDelayed(runnable,time);
    }

    /**
     * With isCanCancel true the back key opens the stop prompt instead of being blocked entirely.
     */
    public void showDialog(int time,int loadingRes,final int timeOutRes,boolean isCanCancel){
        if (handler == null){
            return;
        }
        if (runnable!=null){
            handler.removeCallbacks(runnable);
        }
        if (isShowing()){
            dismissDialog();
        }
        showRoundProcessDialog(loadingRes,isCanCancel);
        runnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                AppUtils.showToast(context,context.getResources().getString(timeOutRes));
            }
        };
        handler.postDelayed(runnable,time);
    }



    /**
     * Builds a fresh view, animation and dialog on every call, replacing the previous field
     * values; it does not cancel or post any timeout itself.
     */
    public void showRoundProcessDialog(int msgId, boolean isCanCancel) {
        View v = View.inflate(context, R.layout.loading_process_dialog, null);
        iv_route = (ImageView) v.findViewById(R.id.iv_route);
        tv_msg = (TextView) v.findViewById(R.id.tv_msg);
        tv_msg.setText(context.getResources().getString(msgId));
        mAnimation = new AnimationDrawable();
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_01),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_02),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_03),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_04),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_05),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_06),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_07),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_08),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_09),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_10),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_11),60);
        mAnimation.addFrame(context.getResources().getDrawable(R.drawable.load_12),60);
        // Twelve frames of 60 ms give a 720 ms cycle that repeats until the dialog goes away.
        mAnimation.setOneShot(false);
        iv_route.setBackground(mAnimation);
        if (!mAnimation.isRunning()) {
            mAnimation.start();
        }
        mDialog = new AlertDialog.Builder(context, R.style.Dialog_bocop).create();
        // Touches outside are ignored here, and the key listener consumes the back key, so only
        // the prompt's confirm button closes this dialog early.
        if (isCanCancel) {
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Key-up events also report a repeat count of zero, so a single press can
                        // call showStopPrompt twice; the isDialogShow flag makes the second call a
                        // no-op, while a held key's repeats are filtered out here.
                        if (event.getRepeatCount() == 0) {
                            showStopPrompt();
                        }
                    }
                    // The back key is consumed, so only the prompt may close the dialog.
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        } else {
            // Blocks both the back key and outside touches, so only dismissDialog or the timeout
            // closes it.
            mDialog.setCancelable(false);
        }
        mDialog.show();
        // The custom view is set after show(), once the AlertDialog has built its window,
        // replacing the default alert content.
        mDialog.setContentView(v);
    }


    /**
     * Called on the handler's thread when a timeout fires, before the dialog is dismissed.
     */
    public interface TimeOutCallbacks {
        void onTimeOut();
    }
}
