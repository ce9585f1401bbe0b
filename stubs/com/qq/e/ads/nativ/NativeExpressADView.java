// Stand-in for the GDT ad SDK (com.qq.e.*): a template ad view. render() draws the ad text and a
// close button, then reports onRenderSuccess and onADExposure; a tap reports onADClicked and the
// close button removes the view and reports onADClosed.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.util.StubAdSource;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;
    private final String text;

    NativeExpressADView(Context context, ADSize adSize, NativeExpressAD.NativeExpressADListener listener, String text) {
        super(context);
        this.listener = listener;
        this.text = text;
        setLayoutParams(new ViewGroup.LayoutParams(adSize.width, adSize.height));
    }

    public void render() {
        View ad = StubAdSource.adView(getContext(), text);
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onADClicked(NativeExpressADView.this);
            }
        });
        addView(ad, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        TextView close = new TextView(getContext());
        close.setText("关闭");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(NativeExpressADView.this);
                }
                listener.onADClosed(NativeExpressADView.this);
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END));
        StubAdSource.post(new Runnable() {
            @Override
            public void run() {
                listener.onRenderSuccess(NativeExpressADView.this);
                listener.onADExposure(NativeExpressADView.this);
            }
        });
    }
}
