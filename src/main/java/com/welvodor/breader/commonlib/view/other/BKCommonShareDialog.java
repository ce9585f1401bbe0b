/*
 * Shows a bottom-anchored, full-width dialog titled with the share info's share title, with four
 * platform buttons and a cancel button. bind wires each platform button to share. share asks the
 * UMShareAPI whether that platform's app is installed. If it is not, share toasts the platform's
 * display name. Otherwise it sends a plain-text ACTION_SEND intent straight to that app's package
 * and closes the dialog. onActivityResult only forwards results to the share API, so the hosting
 * activity has to call it.
 */
package com.welvodor.breader.commonlib.view.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.colossus.common.utils.CommonUtils;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.model.ShareInfo;

/**
 * The share sheet for a ShareInfo: WeChat, moments, QQ and Qzone. The share text goes to the chosen
 * platform's app; a platform whose app is missing gets a toast.
 */
public class BKCommonShareDialog extends Dialog {
    private final Activity activity;
    private final ShareInfo shareInfo;

    public BKCommonShareDialog(Activity activity, ShareInfo shareInfo) {
        super(activity);
        this.activity = activity;
        this.shareInfo = shareInfo;
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bk_common_share_dialog);
        ((TextView) findViewById(R.id.share_title_tv)).setText(shareInfo.getShareTitle());
        bind(R.id.share_wechat_btn, SHARE_MEDIA.WEIXIN, R.string.bk_share_wechat);
        bind(R.id.share_moments_btn, SHARE_MEDIA.WEIXIN_CIRCLE, R.string.bk_share_moments);
        bind(R.id.share_qq_btn, SHARE_MEDIA.QQ, R.string.bk_share_qq);
        bind(R.id.share_qzone_btn, SHARE_MEDIA.QZONE, R.string.bk_share_qzone);
        findViewById(R.id.share_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void bind(int buttonId, final SHARE_MEDIA media, final int nameRes) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display name is looked up from its string resource at click time, and share
                // uses it only in the not-installed toast.
                share(media, activity.getString(nameRes));
            }
        });
    }

    private void share(SHARE_MEDIA media, String platformName) {
        if (!UMShareAPI.get(activity).isInstall(activity, media)) {
            CommonUtils.showToast(activity.getString(R.string.bk_share_not_installed, platformName), false);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.setPackage(media.packageName);
        send.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, shareInfo.getDescription() + " " + shareInfo.getLinkurl());
        activity.startActivity(send);
        dismiss();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, data);
    }
}
