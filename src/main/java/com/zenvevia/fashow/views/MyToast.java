/*
 * Wraps a Toast whose view is inflated from eplay_toast, with the text placed in textView1.
 * Instances are created only through makeText. show, cancel and setGravity pass straight through
 * to the wrapped Toast.
 */
package com.zenvevia.fashow.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.fashow.R;

public class MyToast {

    /**
     * The private constructor always sets this, and it is the only place the field is assigned.
     */
    private Toast mToast;

    private MyToast(Context context, CharSequence text, int duration) {
        View layoutView = LayoutInflater.from(context).inflate(R.layout.eplay_toast, null);
        TextView textView = (TextView) layoutView.findViewById(R.id.textView1);
        textView.setText(text);
        mToast = new Toast(context);
        mToast.setDuration(duration);
        // Setting a custom view replaces the platform's default toast look with the inflated
        // layout.
        mToast.setView(layoutView);
    }

    public static MyToast makeText(Context context, CharSequence text, int duration) {
        return new MyToast(context, text, duration);
    }

    public void cancel() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        if (mToast != null) {
            mToast.setGravity(gravity, xOffset, yOffset);
        }
    }

    public void show() {
        if (mToast != null) {
            mToast.show();
        }
    }
}
