package com.symbol.osx.proxyframework;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/**
 * Progress screen that AppLockoutService starts while a change takes effect. The short extras
 * "time" (seconds to stay) and "message" (index into progress_messages) say what it shows.
 */
public class ProxyProgressDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_progress_dialog);
        setFinishOnTouchOutside(false);

        short time = getIntent().getShortExtra("time", (short) 0);
        short message = getIntent().getShortExtra("message", (short) 0);
        ((TextView) findViewById(R.id.message)).setText(getResources().getStringArray(R.array.progress_messages)[message]);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, time * 1000L);
    }
}
