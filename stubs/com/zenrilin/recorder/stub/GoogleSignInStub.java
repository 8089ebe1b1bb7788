package com.zenrilin.recorder.stub;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.HttpRequestInitializer;

/**
 * Stand-in for Google Sign-In and the Google account token, used in place of them when the
 * local server setting (CloudSyncManager.getLocalServer) is on: it signs in one test account
 * without Google Play services, and Drive requests carry a fixed test token that the local
 * server stand-in (CloudServerStub) accepts. No sign-in service is contacted.
 */
public final class GoogleSignInStub {

    public static final String ACCOUNT = CloudServerStub.ACCOUNT_EMAIL;
    private static final String TOKEN = "local-test-token";
    private static final String EXTRA_ACCOUNT = "com.zenrilin.recorder.stub.google_account";

    private GoogleSignInStub() {
    }

    public static Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    /** The sign-in screen's answer: the test account, handed back through onActivityResult. */
    public static Intent getSignInIntent() {
        return new Intent().putExtra(EXTRA_ACCOUNT, ACCOUNT);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data.getStringExtra(EXTRA_ACCOUNT);
        return email == null ? Tasks.forException(new IllegalStateException("not signed in"))
                : Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(email, "com.google")));
    }

    public static Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(ACCOUNT, "com.google")));
    }

    public static String getToken() {
        return TOKEN;
    }

    public static HttpRequestInitializer requestInitializer() {
        return request -> request.getHeaders().setAuthorization("Bearer " + TOKEN);
    }
}
