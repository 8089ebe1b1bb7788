/*
 * Lets the user run a first comparison between this device and the cloud account, then confirm the
 * sync it produces. The user picks one upload-side and one download-side option, which the OK
 * handler turns into mode codes. The handler stops at a no-op choice, an unavailable network or a
 * running sync, then compareAndSync asks CloudSyncManager to compare. The stats callback reports
 * an error, reports that nothing needs doing, or shows the task counts and starts CloudService on
 * confirmation. A static counter tracks open instances, and neither the back key nor an outside
 * touch closes the dialog.
 */
package com.zenrilin.recorder;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import com.android.cts.zenrilin.recorder.R;

//=============================================================================
public class CloudInitialSyncActivity extends BaseDialogActivity {

    /**
     * Incremented in onCreate and decremented in onDestroy, so it counts instances of this dialog
     * that currently exist; being static, it is shared by all of them.
     */
    private static int runningSyncCount = 0;

    /**
     * True while at least one instance is between onCreate and onDestroy, even before any
     * comparison has started.
     */
    public static boolean isSyncRunning() {
        return runningSyncCount > 0;
    }

    private RadioGroup upModeGroup = null;
    private RadioGroup downModeGroup = null;

    //-------------------------------------------------------------------------
    private void compareAndSync(final int upMode, final int downMode) {

        // Invoked when the comparison ends; it dismisses the progress dialog and opens exactly one
        // message dialog.
        CloudSyncManager.SyncStatsCallback syncStatsCallback = new CloudSyncManager.SyncStatsCallback() {
            @Override
            public void onSyncStats(
                    int errNo,
                    int cntUploadTasks,
                    int cntDownloadTasks,
                    int cntRenameCloudTasks,
                    int cntDeleteCloudTasks,
                    int cntUpdateCloudTasks,
                    int cntDeleteLocalTasks) {
                dismissProgressDialog();
                // A non-zero errNo takes precedence over the counts and is appended to the text,
                // e.g. errNo 3 gives the error text followed by " (3)".
                if (errNo!=0) {
                    MessageDialogFragment.MessageDialogDismissListener errorDismissListener =
                            new MessageDialogFragment.MessageDialogDismissListener() {
                        @Override
                        public void onDismissed() {
                            finish();
                        }
                    };
                    String msg = getString(R.string.cloud_initsync_error_sync) + " (" + errNo + ")";

                    new MessageDialogFragment()
                            .setTwoButtons(false)
                            .setIcon(AppUtils.resolveThemeAttrResourceId(
                                    CloudInitialSyncActivity.this, R.attr.icon_dialog_error))
                            .setMessage(msg)
                            .setDismissListener(errorDismissListener)
                            .show(getSupportFragmentManager(), "dlg");
                } else {
                    // The rename count is left out of this sum and out of the confirm text, so a
                    // result with only renames is shown as needing no sync.
                    if ((cntUploadTasks+cntDownloadTasks+cntDeleteCloudTasks+
                            cntUpdateCloudTasks+cntDeleteLocalTasks)==0) {
                        MessageDialogFragment.MessageDialogDismissListener noNeedDismissListener =
                                new MessageDialogFragment.MessageDialogDismissListener() {
                            @Override
                            public void onDismissed() {
                                finish();
                            }
                        };
                        new MessageDialogFragment()
                                .setTwoButtons(false)
                                .setMessage(getString(R.string.cloud_initsync_no_need))
                                .setDismissListener(noNeedDismissListener)
                                .show(getSupportFragmentManager(), "dlg");
                    } else {
                        MessageDialogFragment.MessageDialogButtonListener confirmListener =
                                new MessageDialogFragment.MessageDialogButtonListener() {
                            @Override
                            public void onButtonClicked(int which) {
                                if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
                                    // Cancel discards the tasks the comparison queued, so a later
                                    // sync does not pick them up.
                                    CloudSyncManager.clearTasks();
                                } else {
                                    // Keeps the screen on and starts the confirmed sync, passing
                                    // true where the job service passes false.
                                    BBApplication.setScreenOn(true);
                                    CloudService.startSync(true);
                                }
                                // Both choices close the activity; the sync itself carries on in
                                // CloudService.
                                finish();
                            }
                        };
                        // Format arguments go in the order upload, download, delete in cloud,
                        // update in cloud, delete local; counts 3, 1, 0, 0, 2 fill the
                        // placeholders in that order.
                        String msg = String.format(getString(R.string.cloud_initsync_confirm),
                                cntUploadTasks,cntDownloadTasks,cntDeleteCloudTasks,
                                cntUpdateCloudTasks,cntDeleteLocalTasks);
                        new MessageDialogFragment()
                                .setTwoButtons(true)
                                .setMessage(msg)
                                .setButtonListener(confirmListener)
                                .show(getSupportFragmentManager(), "dlg");
                    }
                }
            }
        };

        // Shown before the comparison starts and dismissed at the top of the stats callback.
        showProgressDialog(true,
                getString(R.string.cloud_initsync_comparing), false, null);
        CloudSyncManager.syncWithCloud(
                syncStatsCallback,
                upMode,
                downMode);
    }

    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps an outside touch from closing the dialog; setFinishOnTouchOutside exists only from
        // API 11 on.
        if (Build.VERSION.SDK_INT>=11)
            setFinishOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_cloudinitialsync_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

        // adjust size
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Portrait uses nine tenths of the width. Landscape uses seven tenths, capped at 1.5 times
        // the height: 1920 x 1080 gives 1344 (under the 1620 cap), while 2400 x 1080 gives 1680,
        // cut to 1620.
        if (width < height)
            lp.width = width * 9 / 10;
        else {
            lp.width = width * 7 / 10;
            if (lp.width > height * 3 / 2)
                lp.width = height * 3 / 2;
        }
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        upModeGroup = (RadioGroup)findViewById(R.id.radiogroupUp);
        downModeGroup = (RadioGroup)findViewById(R.id.radiogroupDown);

        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int upCheckedId = upModeGroup.getCheckedRadioButtonId();
                int downCheckedId = downModeGroup.getCheckedRadioButtonId();
                // sync modes: 1x for the upload side, 2x for the download side
                int upMode = 10;
                int downMode = 20;
                if (upCheckedId==R.id.radiogroupUpUpload)
                    upMode = 11;
                if (upCheckedId==R.id.radiogroupUpDeleteUnp)
                    upMode = 12;
                if (upCheckedId==R.id.radiogroupUpDeleteAll)
                    upMode = 13;
                if (downCheckedId==R.id.radiogroupDownDownload)
                    downMode = 21;
                if (downCheckedId==R.id.radiogroupDownDeleteUnp)
                    downMode = 22;
                if (downCheckedId==R.id.radiogroupDownDeleteAll)
                    downMode = 23;

                // With nothing chosen on either side, no comparison is made and the activity
                // closes after the message.
                if (upMode==10 &&
                        downMode==20) {
                    MessageDialogFragment.MessageDialogDismissListener noNeedDismissListener =
                            new MessageDialogFragment.MessageDialogDismissListener() {
                        @Override
                        public void onDismissed() {
                            finish();
                        }
                    };
                    new MessageDialogFragment()
                            .setTwoButtons(false)
                            .setMessage(getString(R.string.cloud_initsync_no_need))
                            .setDismissListener(noNeedDismissListener)
                            .show(getSupportFragmentManager(), "dlg");
                    return;
                }

                // When canSyncNow() is false, the network error text is shown and nothing is
                // compared; this check comes before the running-task check.
                if (!CloudSyncManager.canSyncNow()) {
                    MessageDialogFragment.MessageDialogDismissListener errorDismissListener =
                            new MessageDialogFragment.MessageDialogDismissListener() {
                        @Override
                        public void onDismissed() {
                            finish();
                        }
                    };
                    new MessageDialogFragment()
                            .setTwoButtons(false)
                            .setIcon(AppUtils.resolveThemeAttrResourceId(
                                    CloudInitialSyncActivity.this, R.attr.icon_dialog_error))
                            .setMessage(getString(R.string.cloud_initsync_error_network))
                            .setDismissListener(errorDismissListener)
                            .show(getSupportFragmentManager(), "dlg");
                    return;
                }

                // A running sync must be stopped before comparing; the chosen modes are copied to
                // finals so the dialog listener can use them.
                if (!CloudService.hasActiveTask()) {
                    compareAndSync(upMode, downMode);
                } else {
                    final int chosenUpMode = upMode;
                    final int chosenDownMode = downMode;
                    MessageDialogFragment.MessageDialogButtonListener stopSyncListener =
                            new MessageDialogFragment.MessageDialogButtonListener() {
                        @Override
                        public void onButtonClicked(int which) {
                            if (which == android.content.DialogInterface.BUTTON_NEGATIVE) {
                                finish();
                            } else {
                                // Stopped first so the new comparison does not overlap the
                                // previous sync.
                                CloudService.stopSync();
                                compareAndSync(chosenUpMode, chosenDownMode);
                            }
                        }
                    };
                    new MessageDialogFragment()
                            .setTwoButtons(true)
                            .setMessage(getString(R.string.cloud_initsync_stop_curr_sync))
                            .setButtonListener(stopSyncListener)
                            .show(getSupportFragmentManager(), "dlg");
                }
            }
        };
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        Button okButton, cancelButton;
        // Below API 11, OK sits on the left button and Cancel on the right; from 11 on the order
        // is swapped.
        if (Build.VERSION.SDK_INT<11) {
            okButton = (Button)findViewById(R.id.buttonLeft);
            cancelButton = (Button)findViewById(R.id.buttonRight);
        } else {
            cancelButton = (Button)findViewById(R.id.buttonLeft);
            okButton = (Button)findViewById(R.id.buttonRight);
        }
        okButton.setText(getString(R.string.general_ok));
        okButton.setOnClickListener(okListener);
        cancelButton.setText(getString(R.string.general_cancel));
        cancelButton.setOnClickListener(cancelListener);

        // Paired with unlockOrientation(0) in onDestroy; the counter is raised only after all the
        // setup above has run.
        lockOrientation(0);
        runningSyncCount ++;
    }

    //-------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        // Decremented before the superclass teardown, balancing the increment at the end of
        // onCreate.
        runningSyncCount --;
        unlockOrientation(0);
        super.onDestroy();
    }

    //-------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed on press, so the dialog can be left only through its buttons or
        // the message dialogs.
        boolean handled = false;
        if (event.getAction()==KeyEvent.ACTION_DOWN &&
            keyCode==KeyEvent.KEYCODE_BACK)
            handled = true;
        return handled ? true : super.onKeyDown(keyCode, event);
    }

} // CloudInitialSyncActivity
//=============================================================================
