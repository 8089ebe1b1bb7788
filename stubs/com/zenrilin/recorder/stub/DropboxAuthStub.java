package com.zenrilin.recorder.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dropbox.core.android.AuthActivity;

/**
 * Stand-in for Dropbox's OAuth screen, used in place of it when the local server setting
 * (CloudSyncManager.getLocalServer) is on: a screen that, instead of opening the Dropbox app or
 * web page, leaves as AuthActivity.result the token and user id of one test account, which the
 * local server stand-in (CloudServerStub) accepts, and closes, so the app's screen is resumed with
 * the result. No sign-in service is contacted.
 */
public final class DropboxAuthStub extends Activity {

    public static final String TOKEN = "local-dropbox-token";

    public static void startOAuth2Authentication(Context context) {
        context.startActivity(new Intent(context, DropboxAuthStub.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthActivity.result = new Intent()
                .putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", TOKEN)
                .putExtra("UID", "1");
        finish();
    }
}
