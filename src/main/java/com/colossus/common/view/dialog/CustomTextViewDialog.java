/*
 * Builds the layout in code: a vertical panel with a centred message over a 48 dp bar that holds
 * two equal-width buttons. Both buttons start hidden, and each setter sets text, click listener
 * and visibility together, so an unset button takes no space and the other one fills the bar.
 * setNightStyle recolours the panel, the window background and the texts; the constructor applies
 * the day style, so a caller needs it only for night.
 */
package com.colossus.common.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.colossus.common.utils.DeviceUtils;

/**
 * A message dialog with a cancel and a confirm button, in day or night colours. A button shows
 * once its text and click listener are set.
 */
public class CustomTextViewDialog extends Dialog {

    private final LinearLayout rootView;
    private final TextView messageView;
    private final TextView cancelButton;
    private final TextView confirmButton;

    public CustomTextViewDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = DeviceUtils.dipToPixel(20f);

        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        // Keeps a short message from shrinking the dialog below 280 dp.
        rootView.setMinimumWidth(DeviceUtils.dipToPixel(280f));

        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextSize(16f);
        messageView.setPadding(padding, padding, padding, padding);
        rootView.addView(messageView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonBar = new LinearLayout(activity);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        // The order of these two calls sets the layout order: cancel goes on the left and confirm
        // on the right.
        cancelButton = createButton(activity, buttonBar);
        confirmButton = createButton(activity, buttonBar);
        rootView.addView(buttonBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dipToPixel(48f)));

        setContentView(rootView);
        setNightStyle(false);
    }

    private static TextView createButton(Activity activity, LinearLayout buttonBar) {
        TextView button = new TextView(activity);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16f);
        button.setVisibility(View.GONE);
        // A width of 0 with weight 1 splits the bar's width equally among the visible buttons; a
        // GONE button takes no share.
        buttonBar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        return button;
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setConfirmButton(String text, View.OnClickListener listener) {
        confirmButton.setText(text);
        // A click does not dismiss the dialog by itself, so the listener must call dismiss when
        // the dialog should close.
        confirmButton.setOnClickListener(listener);
        confirmButton.setVisibility(View.VISIBLE);
    }

    public void setCancelButton(String text, View.OnClickListener listener) {
        cancelButton.setText(text);
        cancelButton.setOnClickListener(listener);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Night: light grey text on a dark grey panel; day: dark text on white. The confirm button is
     * orange in both.
     */
    public void setNightStyle(boolean night) {
        int background = night ? Color.rgb(0x2b, 0x2b, 0x2b) : Color.WHITE;
        int textColor = night ? Color.rgb(0xaa, 0xaa, 0xaa) : Color.rgb(0x33, 0x33, 0x33);
        rootView.setBackgroundColor(background);
        // The window background is set as well, so the dialog's default frame does not show in
        // another colour around the panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(background));
        messageView.setTextColor(textColor);
        cancelButton.setTextColor(textColor);
        confirmButton.setTextColor(Color.rgb(0xf5, 0x7c, 0x00));
    }
}
