package com.colossus.common.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.colossus.common.utils.DeviceUtils;

/**
 * A spinner with a message, shown as soon as it is made (unless the activity is finishing).
 * When cancelable, back or a touch outside cancels it and calls the cancel listener.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Activity activity, String message, boolean cancelable,
                                DialogInterface.OnCancelListener cancelListener) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = DeviceUtils.dipToPixel(20f);

        LinearLayout rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        rootView.setPadding(padding, padding, padding, padding);
        rootView.addView(new ProgressBar(activity));
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setTextSize(15f);
        messageView.setPadding(padding, 0, 0, 0);
        rootView.addView(messageView);
        setContentView(rootView);

        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        setOnCancelListener(cancelListener);
        if (!activity.isFinishing()) {
            show();
        }
    }
}
