package com.zenrilin.recorder.stub;

import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

/**
 * Stand-in for Dropbox's OAuth screen, used in place of it when the local server setting
 * (CloudSyncManager.getLocalServer) is on: instead of opening the Dropbox app or web page it
 * leaves, as AuthActivity.result, the token and user id of one test account, which the local
 * server stand-in (CloudServerStub) accepts. No sign-in service is contacted.
 */
public final class DropboxAuthStub {

    public static final String TOKEN = "local-dropbox-token";

    private DropboxAuthStub() {
    }

    public static void startOAuth2Authentication() {
        AuthActivity.result = new Intent()
                .putExtra("ACCESS_TOKEN", "oauth2:")
                .putExtra("ACCESS_SECRET", TOKEN)
                .putExtra("UID", "1");
    }
}
