/*
 * Lets the user sign in with a Google account for Drive access and stores that account in the app
 * preferences. The button clears the old account and its folder settings, signs the Google client
 * out and, once that completes, opens the sign-in screen under SIGN_IN_REQUEST_CODE.
 * onActivityResult turns the returned intent into an account, and onSignedIn stores its email and
 * asks the cloud manager to authorize with it. That call is given RECONNECT_REQUEST_CODE, and a
 * result arriving under that code triggers a second authorize that uses the manager's access
 * token.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zenrilin.recorder.stub.GoogleSignInStub;

//=============================================================================
public class CloudAccountGoogleActivity extends BaseDialogActivity {

    /**
     * Request codes that tell the two activity results apart: 1 is used for the sign-in screen; 2
     * is passed to authorize together with this activity and handled by the reconnect branch of
     * onActivityResult.
     */
    private static final int SIGN_IN_REQUEST_CODE = 1;
    private static final int RECONNECT_REQUEST_CODE = 2;

    private Button okButton = null;
    private TextView accountText = null;

    //-------------------------------------------------------------------------
    private void onSignedIn(GoogleSignInAccount signInAccount) {
        // Whatever getEmail() returns is stored as both the account id and the name. A null or empty
        // value closes the screen without saving.
        final String accountId = signInAccount.getEmail();
        if (accountId==null || accountId.length()==0) {
            finish();
        } else {
            // save this account as backup account
            BBApplication.getPreferences().edit().putString(
                    "pref_item_google_account_id", accountId).apply();
            // The email is stored as the name too. Both values are written before authorization
            // runs and are not cleared here if it fails.
            BBApplication.getPreferences().edit().putString(
                    "pref_item_google_account_name", accountId).apply();

            // Hidden again in the AuthCallback whichever way authorization ends.
            showProgressOverlay();

            CloudSyncManager.AuthCallback authCallback = new CloudSyncManager.AuthCallback() {
                @Override
                public void onAuth(boolean successful,int errNo,String stateInfo) {
                    hideProgressOverlay();
                    if (!successful) {
                        // Example: errNo 7 with a non-empty stateInfo gives "[7] " followed by the
                        // connect-error text, a newline and the stateInfo; the same text is
                        // written to the hardware log and shown in the dialog.
                        String errMsg = "[" + errNo + "] " + BBApplication.getContext().getString(
                                R.string.msg_cloud_connect_error_google);
                        if (stateInfo!=null && stateInfo.length()>0) {
                            errMsg += "\n" + stateInfo;
                        }
                        HardwareLogFile.writeAsync(errMsg,true);

                        MessageDialogFragment.MessageDialogDismissListener dismissListener =
                                new MessageDialogFragment.MessageDialogDismissListener() {
                            @Override
                            public void onDismissed() {
                                finish();
                            }
                        };
                        new MessageDialogFragment()
                                .setTwoButtons(false)
                                .setMessage(errMsg)
                                .setIcon(AppUtils.resolveThemeAttrResourceId(CloudAccountGoogleActivity.this,
                                        R.attr.icon_dialog_error))
                                .setDismissListener(dismissListener)
                                .show(getSupportFragmentManager(), "dlg");
                    } else {
                        finish();
                    }
                }
            };

            // Passes this activity and RECONNECT_REQUEST_CODE, the only place that code is used,
            // so a result it produces lands in the reconnect branch of onActivityResult.
            CloudSyncManager.getInstance().authorize(
                    authCallback, accountId,
                    true, RECONNECT_REQUEST_CODE,
                    null, CloudAccountGoogleActivity.this, null);
        }
    }

    //-------------------------------------------------------------------------
    private void onSignInFailed(Exception e) {
        // A failed conversion of the sign-in result just closes the screen; the exception is
        // neither shown nor logged.
        finish();
    }

    //-------------------------------------------------------------------------
    private void startSignIn() {
        // clear old sign-in account and its folder
        CloudSyncManager.getInstance().disconnect();
        // Queued tasks are dropped together with the connection, before the stored account is
        // wiped.
        CloudSyncManager.clearTasks();

        // Id, name, folder path and folder id are emptied before the user picks an account, so
        // cancelling the sign-in leaves no Google account stored.
        BBApplication.getPreferences().edit().putString(
                "pref_item_google_account_id", "").apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_google_account_name", "").apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_google_folder_path", "").apply();
        BBApplication.getPreferences().edit().putString(
                "pref_item_google_folder_id", "").apply();

        // sign in now
        try {
            // Requests the email, which becomes the account id, and the drive.file scope.
            final GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                    .build();
            final GoogleSignInClient signInClient =
                    GoogleSignIn.getClient(CloudAccountGoogleActivity.this, signInOptions);
            // The sign-in screen is opened from this completion callback, not right away, so it
            // starts only after this call finishes.
            // With the local server setting on, the sign-in stand-in takes the place of both calls.
            final boolean local = CloudSyncManager.getLocalServer() != null;
            (local ? GoogleSignInStub.signOut() : signInClient.signOut()).addOnCompleteListener(
                    CloudAccountGoogleActivity.this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@androidx.annotation.NonNull Task<Void> task) {
                            // Runs whether signOut succeeded or failed, since the listener never
                            // inspects the task.
                            startActivityForResult(local ? GoogleSignInStub.getSignInIntent()
                                    : signInClient.getSignInIntent(), SIGN_IN_REQUEST_CODE);
                        }
                    });
        } catch (Exception e) {
            // Any exception while building the client or signing out closes the activity; the
            // preferences are already cleared at this point.
            finish();
        }
    }

    //-------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SIGN_IN_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                (CloudSyncManager.getLocalServer() != null ? GoogleSignInStub.getSignedInAccountFromIntent(data)
                        : GoogleSignIn.getSignedInAccountFromIntent(data))
                    .addOnSuccessListener((signInAccount) -> {
                        // The task reports either success or failure, so exactly one of these two
                        // listeners runs.
                        onSignedIn(signInAccount);
                    })
                    .addOnFailureListener((e) -> {
                        onSignInFailed(e);
                    });
            } else {
                // Cancelled sign-in or no result intent; startSignIn has already cleared the
                // preferences, so no account remains stored.
                finish();
            }
        } else if (requestCode == RECONNECT_REQUEST_CODE) {
            // On RESULT_OK authorization is retried with request code 0 and no activity, and the
            // callback closes the screen whatever the outcome.
            if (resultCode == RESULT_OK) {
                showProgressOverlay();

                CloudSyncManager.AuthCallback authCallback = new CloudSyncManager.AuthCallback() {
                    @Override
                    public void onAuth(boolean successful,int errNo,String stateInfo) {
                        hideProgressOverlay();
                        finish();
                    }
                };

                // The manager's access token takes the account-id slot here, unlike the email used
                // in onSignedIn.
                CloudSyncManager.getInstance().authorize(
                        authCallback,
                        CloudSyncManager.getInstance().getAccessToken(),
                        true, 0,
                        null, null, null);
            } else {
                // Any other result disconnects the manager; the account values saved in onSignedIn
                // stay stored.
                CloudSyncManager.getInstance().disconnect();
                finish();
            }
        }
    } // onActivityResult()

    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_cloudaccount_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

        // adjust size
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Nine tenths of the shorter side, as in the Dropbox dialog; e.g. 720 x 1280 gives 648
        // pixels.
        lp.width = ( (width < height ? width : height) * 9 / 10);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        accountText = (TextView)findViewById(R.id.textAccount);
        okButton = (Button)findViewById(R.id.buttonOk);

        String signInAccountId = BBApplication.getPreferences().getString(
                "pref_item_google_account_id","");
        String accountName = BBApplication.getPreferences().getString(
                "pref_item_google_account_name","");
        // Shown as signed in only when an id is stored and the cloud manager exists and reports a
        // login; a stored id alone is not enough.
        boolean signedIn = signInAccountId!=null && signInAccountId.length()!=0 &&
                CloudSyncManager.getInstance()!=null && CloudSyncManager.getInstance().isLoggedIn();

        if (signedIn) {
            String text = getString(R.string.cloud_accountchooser_yes);
            // Every literal "%s" is replaced by the stored name, or by the id when the name is
            // empty.
            text = text.replace("%s", accountName.length()>0 ? accountName : signInAccountId);
            accountText.setText(text);
            okButton.setText(R.string.cloud_accountchooser_change);
        } else {
            accountText.setText(R.string.cloud_accountchooser_no);
            okButton.setText(R.string.general_ok);
        }

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so repeated taps cannot start parallel sign-ins; both a first sign-in
                // and a change of account go through startSignIn.
                okButton.setEnabled(false);
                startSignIn();
            }
        };

        okButton.setOnClickListener(okListener);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

} // CloudAccountGoogleActivity
//=============================================================================
