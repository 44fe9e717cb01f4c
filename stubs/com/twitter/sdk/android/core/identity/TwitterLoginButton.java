// Stand-in for Twitter Kit's TwitterLoginButton: a plain button labelled "Twitter" unless the
// layout gives a text. A click starts Twitter's sign-in screen, the host's part, for a result
// (REQUEST_CODE, action ACTION_SIGN_IN); the activity hands that result on to onActivityResult.
// RESULT_OK with the extras "token" and "secret" is a signed-in member, anything else a failure.
// Where no screen answers the action (Twitter can't be reached here) the sign-in fails at once.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    public static final String ACTION_SIGN_IN = "com.twitter.sdk.android.core.identity.SIGN_IN";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (getText() == null || getText().length() == 0) {
            setText("Twitter");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ((Activity) getContext()).startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    // With no callback set, the real button throws IllegalStateException on click;
                    // this stub starts sign-in anyway and drops the failure without a word.
                    if (callback != null) {
                        callback.failure(new TwitterException("Twitter sign-in is not available", e));
                    }
                }
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("token")) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra("token"), data.getStringExtra("secret"));
            callback.success(new Result<>(new TwitterSession(token), null));
        } else {
            callback.failure(new TwitterException("Twitter sign-in failed or was cancelled"));
        }
    }
}
