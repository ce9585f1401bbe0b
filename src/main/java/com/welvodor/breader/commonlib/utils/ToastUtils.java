/*
 * Builds and shows toasts on the application context held by CommonLib, and each method returns
 * the Toast it showed so a caller can cancel it. One variant inflates a text-only layout stretched
 * across the top, one inflates an icon-and-text layout shown centered, and one restyles the
 * platform's default text toast.
 */
package com.welvodor.breader.commonlib.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.colossus.common.CommonLib;
import com.colossus.common.utils.CommonUtils;
import com.colossus.common.utils.DeviceUtils;
import com.welvodor.breader.commonlib.R;

public class ToastUtils {

    public static Toast showToast(String content, boolean longDuration) {
        Context context = CommonLib.appContext;
        // Inflating with a null parent means the layout root's own layout parameters are not
        // applied. The root must be a TextView, or the cast fails.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view = (TextView) inflater.inflate(R.layout.toast_below_actionbar_layout, null);
        view.setText(content);
        Toast toast = new Toast(context);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        // FILL_HORIZONTAL stretches the toast to the screen width, and the y offset pushes it
        // 44dp, converted to pixels, down from the top edge.
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, DeviceUtils.dipToPixel(44.0F));
        toast.show();
        return toast;
    }

    public static Toast showIconToast(String content, int imageResource, boolean longDuration) {
        Context context = CommonLib.appContext;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast_center_layout, null);
        // The layout must contain both tv_toast_content and iv_toast_icon; otherwise a lookup
        // returns null and the set call after it throws.
        TextView textView = view.findViewById(R.id.tv_toast_content);
        ImageView imageView = view.findViewById(R.id.iv_toast_icon);
        textView.setText(content);
        imageView.setImageResource(imageResource);
        Toast toast = new Toast(context);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        return toast;
    }

    /**
     * 带背景的
     */
    public static Toast showStyledToast(String msg) {
        // Starts from the default text toast, always long and centered, and then restyles its
        // view.
        Toast toast = Toast.makeText(CommonLib.appContext, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);

        // getView can return null, for example for text toasts on newer Android versions, so each
        // step that touches the view checks for null first.
        View view = toast.getView();
        if (null != view) {
            view.setBackgroundResource(R.drawable.toast_bg_obvious);
        }

        try {
            if (null != view && view instanceof ViewGroup) {
                // Assumes the first child of the default toast view is the message TextView. If
                // the structure differs, the styling is skipped and any exception is swallowed, so
                // the toast is still shown, just unstyled.
                View child = ((ViewGroup) view).getChildAt(0);
                if (null != child && child instanceof TextView) {
                    TextView messageTextView;
                    messageTextView = (TextView) child;
                    messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
                    messageTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));  //加粗
                    messageTextView.setTextColor(Color.WHITE);
                }
            }
        }catch (Exception e){

        }
        toast.show();
        return toast;
    }
}
