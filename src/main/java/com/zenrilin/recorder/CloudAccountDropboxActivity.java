/*
 * Lets the user link a Dropbox account and stores it in the app preferences. onCreate sizes the
 * dialog and wires the button, and the first onResume shows the stored account. The button click
 * sets authStarted and launches the Dropbox OAuth flow. When the user returns, onResume reads the
 * result left by the Dropbox auth activity. For a new account it disconnects the cloud provider,
 * authorizes it with the new id and fetches the account name. Preferences change only after that
 * name arrives, so an unchanged or failed sign-in leaves the old account in place.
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
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.zenrilin.recorder.stub.DropboxAuthStub;

//=============================================================================
public class CloudAccountDropboxActivity extends BaseDialogActivity {

    private Button okButton = null;
    private TextView accountText = null;
    /**
     * Set once the OAuth flow is launched and never cleared here, so every later onResume of this
     * instance treats itself as a return from that flow.
     */
    private boolean authStarted = false;

    //-------------------------------------------------------------------------
    private void startDropboxAuth() {
        // Set before the auth screen opens, because opening it pauses this activity and the next
        // onResume chooses its branch by this flag.
        authStarted = true;
        // With the local server setting on, the OAuth stand-in signs in its test account.
        if (CloudSyncManager.getLocalServer() != null)
            DropboxAuthStub.startOAuth2Authentication(this);
        else
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    //-------------------------------------------------------------------------
    private void updateAccountStatus() {
        // An empty stored id means no Dropbox account is linked; the name is only used for
        // display.
        String accountId = BBApplication.getPreferences().getString(
                "pref_item_dropbox_account_id","");
        String accountName = BBApplication.getPreferences().getString(
                "pref_item_dropbox_account_name","");
        if (accountId.length()==0) {
            accountText.setText(R.string.cloud_accountchooser_no);
            okButton.setText(R.string.general_ok);
        } else {
            String text = getString(R.string.cloud_accountchooser_yes);
            // Replaces every literal "%s" in the resource text, preferring the stored name and
            // falling back to the id; e.g. with an empty name and id "abc", "Linked: %s" becomes
            // "Linked: abc".
            text = text.replace("%s", accountName.length()!=0 ? accountName : accountId);
            accountText.setText(text);
            // With an account present the button offers to change it; the same click handler
            // starts a new sign-in either way.
            okButton.setText(R.string.cloud_accountchooser_change);
        }
    }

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
        // Nine tenths of the shorter screen side, so a 1080 x 1920 display gives 1080 * 9 / 10 =
        // 972 pixels in either orientation.
        lp.width = ( (width < height ? width : height) * 9 / 10);
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        accountText = (TextView)findViewById(R.id.textAccount);
        okButton = (Button)findViewById(R.id.buttonOk);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the flow starts so a second tap cannot launch another sign-in;
                // it is not re-enabled here.
                okButton.setEnabled(false);
                startDropboxAuth();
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

        // Before any sign-in was started, resuming only refreshes the status text.
        if (!authStarted) {
            updateAccountStatus();
        } else {
            // The id stored before sign-in, used below to tell a new account from the same one
            // signing in again.
            String priorAccountId = BBApplication.getPreferences().getString(
                    "pref_item_dropbox_account_id","");

            String accountId = null;

            // When this intent is null, or any of the three extras is null or empty, accountId
            // stays null and the activity just closes.
            Intent intent = AuthActivity.result;
            if (intent != null) {
                String oauth2_token = intent.getStringExtra("ACCESS_TOKEN");
                String oauth2_secret = intent.getStringExtra("ACCESS_SECRET");
                String oauth2_uid = intent.getStringExtra("UID");

                if (oauth2_token!=null && oauth2_token.length()>0 &&
                        oauth2_secret!=null && oauth2_secret.length()>0 &&
                        oauth2_uid!=null && oauth2_uid.length()>0) {
                    // The ACCESS_SECRET extra, not the UID, becomes the account id, and only when
                    // token, secret and uid are all non-empty.
                    accountId = oauth2_secret;
                }
            }

            // A missing id, or the same id as before, ends the screen with the preferences
            // untouched.
            if (accountId==null || accountId.length()==0 || accountId.equals(priorAccountId)) {
                finish();   // no new account
            } else {
                showProgressOverlay();
                final String accountIdValue = accountId;
                DropboxProvider.StringCallback getEmailCallback = new DropboxProvider.StringCallback() {
                    @Override
                    public void onResult(String result) {
                        hideProgressOverlay();
                        // A null or empty name counts as failure: an error dialog is shown, the
                        // activity closes only when it is dismissed, and the stored account stays
                        // as it was.
                        if (result == null || result.length() == 0) {
                            MessageDialogFragment.MessageDialogDismissListener errorDismissListener =
                                    new MessageDialogFragment.MessageDialogDismissListener() {
                                        @Override
                                        public void onDismissed() {
                                            finish();
                                        }
                                    };
                            new MessageDialogFragment()
                                    .setTwoButtons(false)
                                    .setMessage(getString(R.string.cloud_dropbox_get_email_error))
                                    .setIcon(AppUtils.resolveThemeAttrResourceId(CloudAccountDropboxActivity.this,
                                            R.attr.icon_dialog_error))
                                    .setDismissListener(errorDismissListener)
                                    .show(CloudAccountDropboxActivity.this.getSupportFragmentManager(), "dlg");
                        } else {
                            // save this account as backup account
                            BBApplication.getPreferences().edit().putString(
                                    "pref_item_dropbox_account_id",accountIdValue).apply();
                            BBApplication.getPreferences().edit().putString(
                                    "pref_item_dropbox_account_name",result).apply();
                            BBApplication.getPreferences().edit().putString(
                                    "pref_item_dropbox_folder_path","/").apply();
                            BBApplication.getPreferences().edit().putString(
                                    "pref_item_dropbox_folder_id","zenrilin_root_id").apply();
                            BBApplication.getPreferences().edit().putBoolean(
                                    "pref_item_dropbox_authorized",true).apply();
                            // Reached only after the five values above are stored; the folder is
                            // reset to "/" with id "zenrilin_root_id", so a folder chosen for an
                            // earlier account is dropped.
                            finish();
                        }
                    }
                };

                // The cast requires getInstance() to return a DropboxProvider at this point,
                // otherwise it throws.
                DropboxProvider cloudProvider = (DropboxProvider) CloudSyncManager.getInstance();
                // The old connection is dropped and queued tasks cleared before authorizing, so
                // nothing queued for the previous account runs under the new one.
                cloudProvider.disconnect();
                CloudSyncManager.clearTasks();

                // Only the account id is passed, with a null callback; success is decided by the
                // fetchAccountInfo callback, which also hides the overlay.
                cloudProvider.authorize(null, accountId,
                        false, 0, null, null, null);
                cloudProvider.fetchAccountInfo(getEmailCallback);
            }
        }
    }

} // CloudAccountDropboxActivity
//=============================================================================
