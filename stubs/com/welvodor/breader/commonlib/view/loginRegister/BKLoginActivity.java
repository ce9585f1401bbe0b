// Stand-in for the sign-in service: a plain login screen that takes any non-empty text as the
// login token; no server is asked.
package com.welvodor.breader.commonlib.view.loginRegister;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welvodor.breader.commonlib.R;
import com.welvodor.breader.commonlib.external.CommonConfig;
import com.welvodor.breader.commonlib.external.UserSession;

public class BKLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText tokenView = new EditText(this);
        tokenView.setHint(R.string.login_hint);
        tokenView.setSingleLine(true);
        Button loginButton = new Button(this);
        loginButton.setText(R.string.login_submit);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String token = tokenView.getText().toString().trim();
                if (TextUtils.isEmpty(token)) {
                    tokenView.setError(getString(R.string.login_hint));
                    return;
                }
                UserSession.setToken(token);
                CommonConfig.setLoggedIn(true);
                setResult(RESULT_OK);
                finish();
            }
        });
        LinearLayout rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(tokenView);
        rootView.addView(loginButton);
        setContentView(rootView);
    }
}
