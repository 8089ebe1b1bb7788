/*
 * Shows a dialog-styled activity that moves clip files, along with each moved clip's tag file,
 * from a source folder into the folder returned by StorageManager.getInstance(). The source folder
 * comes from the intent extras or from a folder picker started for a result. The OK handler checks
 * the source folder and then starts a MoveFileTask. That task runs moveFiles on a background
 * thread, which polls the cancelRequested flag set by the stop button and publishes progress
 * through reportProgress. onPostExecute then either finishes at once or shows a count dialog whose
 * dismissal finishes the activity, and the orientation locked in onPreExecute is released in
 * finishWithResult.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

/**
 * This dialog moves clip files from a source folder to the default folder
 */
public class MoveFileActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys read in onCreate; the trailing comments give the type each value is read
     * as.
     */
    public static final String EXTRA_MESSAGE = "mdt";           // String
    public static final String EXTRA_SOURCE_FILE = "iff";       // String
    public static final String EXTRA_ALLOW_CHANGE = "acf";      // boolean

    /**
     * Request code used to match the folder picker's result in onActivityResult.
     */
    private static final int REQUEST_FOLDER_PICK = 1;

    private TextView messageView;
    private TextView fromLabelView;
    private TextView fromView;
    private TextView toLabelView;
    private TextView toView;
    private TextView processView;
    private ProgressBar progressBar;
    private Button negativeButton;
    private Button positiveButton;
    private Button cancelButton;
    private MoveFileTask moveTask;

    /**
     * Set on the UI thread by the stop button and polled by moveFiles on the background thread
     * once per file, so a stop takes effect before the next file starts, not partway through one.
     */
    private boolean cancelRequested;
    private StorageManager sourceFolder;                        // NULL if source folder is not specified
    private StorageManager destFolder;
    /**
     * Consulted only in onCreate, to decide whether tapping the source label opens the folder
     * picker.
     */
    private boolean folderChangeAllowed;

    /**
     * Reset to 0 at the start of each run, incremented on the background thread, and read in
     * onPostExecute to build the result message.
     */
    private int movedCount;

    public MoveFileActivity() {
        messageView = null;
        fromLabelView = null;
        fromView = null;
        toLabelView = null;
        toView = null;
        processView = null;
        progressBar = null;
        cancelButton = null;
        positiveButton = null;
        negativeButton = null;
        moveTask = null;
        cancelRequested = false;
        sourceFolder = null;
        destFolder = null;
        folderChangeAllowed = true;

        movedCount = 0;
    }

    // This function is called either after background process finish or cancel
    private void finishWithResult() {
        // Releases the orientation lock taken in onPreExecute before closing, on both the
        // cancelled path and the dialog-dismissed path.
        unlockOrientation(0);
        finish();
    }

    // Returns -2 if user cancelled, -1 if there's no file to move
    private int moveFiles() {
        // Returns 0 when the loop completes, even if some moves failed; only successful clip moves
        // are counted, and a clip's tag file is moved only after its clip succeeds, with the tag
        // move's own outcome ignored.
        int result = 0;

        movedCount = 0;

        this.destFolder.reload();
        // The file list is taken once, so files that appear in the source during the run are not
        // moved.
        ArrayList<String> fileList = this.sourceFolder.listFiles(-1, false);
        if (fileList == null || fileList.size() == 0) {
            return -1;
        }

        for (int i = 0; i < fileList.size(); i++) {
            // Progress is published before the cancel check, so with 5 files and a stop during the
            // second, the bar shows 3 / 5 while the third file is skipped.
            this.moveTask.reportProgress(fileList.size(), i + 1, Color.YELLOW);

            if (this.cancelRequested) {
                result = -2;
                break;
            }

            String filename = fileList.get(i);
            if (StorageManager.moveFile(this.sourceFolder, this.destFolder, filename, false)) {
                this.movedCount++;

                // Move associated Tag file if any
                String tagFileName = ClipFile.txtNameFor(filename);
                StorageManager.moveFile(this.sourceFolder, this.destFolder, tagFileName, false);
            }
        }

        // Both folders are committed only if at least one clip moved, so a run that moves nothing,
        // or is stopped before the first success, commits neither.
        if (this.movedCount > 0) {
            this.sourceFolder.commit();
            this.destFolder.commit();
        }

        return result;
    }

    // Callback method implementation of {@link android.app.Activity Activity}.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with a non-empty result path replaces the source; a cancelled
        // picker keeps the previous folder and label. A picked path whose getFile() is null sets
        // the source to null, so OK then shows the empty-folder error.
        if (requestCode == REQUEST_FOLDER_PICK && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String resultDirName = extras.getString("result");
                if (resultDirName != null && resultDirName.length() > 0) {
                    this.sourceFolder = new StorageManager(resultDirName);
                    if (this.sourceFolder.getFile() == null) {
                        this.sourceFolder = null;
                    }

                    if (this.sourceFolder != null) {
                        this.fromView.setText(this.sourceFolder.displayPath);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Callback method implementation of {@link android.app.Activity Activity}.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the dialog open when touched outside
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.layout_movefile_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

        // Set default window size
        final int sx = getWindowManager().getDefaultDisplay().getWidth();
        final int sy = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams wndAttr = getWindow().getAttributes();
        if (sx < sy) {
            // in portrait
            wndAttr.width = (sx * 9) / 10;
        } else {
            // in landscape
            wndAttr.width = (sx * 7) / 10;
            if (wndAttr.width > (sy * 3) / 2)
                wndAttr.width = (sy * 3) / 2;
        }

        wndAttr.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Set default and adjust window size
        getWindow().setAttributes(wndAttr);

        // Get contents views and important settings
        this.messageView = (TextView) findViewById(R.id.textMessage);
        this.fromLabelView = (TextView) findViewById(R.id.labelFrom);
        this.fromView = (TextView) findViewById(R.id.textFrom);
        this.toLabelView = (TextView) findViewById(R.id.labelTo);
        this.toView = (TextView) findViewById(R.id.textTo);
        this.processView = (TextView) findViewById(R.id.textProcess);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.cancelButton = (Button) findViewById(R.id.buttonCancel);
        // The layout buttons are assigned by API level: below 11, OK is the left button; from 11
        // on, it is the right one.
        if (Build.VERSION.SDK_INT < 11) {
            this.positiveButton = (Button) findViewById(R.id.buttonLeft);
            this.negativeButton = (Button) findViewById(R.id.buttonRight);
        } else {
            this.negativeButton = (Button) findViewById(R.id.buttonLeft);
            this.positiveButton = (Button) findViewById(R.id.buttonRight);
        }

        this.folderChangeAllowed = true;
        this.sourceFolder = null;
        this.destFolder = StorageManager.getInstance();

        // Get intent parameters
        String messageString = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras exist but carry no message key, messageString becomes null, which the
            // later check treats like an empty string and hides the message view.
            messageString = extras.getString(MoveFileActivity.EXTRA_MESSAGE);
            this.folderChangeAllowed = extras.getBoolean(MoveFileActivity.EXTRA_ALLOW_CHANGE, true);

            String sourceFileName = extras.getString(MoveFileActivity.EXTRA_SOURCE_FILE);
            // A source name that yields no File leaves sourceFolder null, which leaves the from
            // label blank and keeps the picker enabled whatever the allow-change extra says.
            this.sourceFolder = new StorageManager(sourceFileName);
            if (this.sourceFolder.getFile() == null) {
                this.sourceFolder = null;
            }
        }

        // Set displaying message and folder labels
        if (messageString == null || messageString.length() == 0) {
            this.messageView.setVisibility(View.GONE);
        } else {
            this.messageView.setText(messageString);
        }

        if (this.sourceFolder != null) {
            this.fromView.setText(this.sourceFolder.displayPath);
        }
        this.toView.setText(this.destFolder.displayPath);

        View.OnClickListener folderOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current source folder, or at the default storage path
                // when there is none; that default path is also passed as the picker's fallback.
                String rootPath = StorageManager.getDefault().displayPath;
                String startPath = (MoveFileActivity.this.sourceFolder == null) ? rootPath : MoveFileActivity.this.sourceFolder.displayPath;

                Intent intent = new Intent(MoveFileActivity.this, FolderPickerActivity.class);

                // Set necessary parameters
                intent.putExtra("sbd", false);
                intent.putExtra("sbn", false);
                intent.putExtra("dhf", true);
                intent.putExtra("dfa", true);
                intent.putExtra("mus", false);
                intent.putExtra("top", "/");
                intent.putExtra("sta", startPath);
                intent.putExtra("def", rootPath);

                startActivityForResult(intent, REQUEST_FOLDER_PICK);
            }
        };
        View.OnClickListener cancelOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        View.OnClickListener okOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: missing source, unwritable source, then source equal to
                // destination. A new task is created and started only when all three pass.
                if (MoveFileActivity.this.sourceFolder == null || MoveFileActivity.this.sourceFolder.getFile() == null) {
                    String msgContent = MoveFileActivity.this.getString(R.string.movefile_folder_empty_error);
                    new MessageDialogFragment().setIcon(AppUtils.resolveThemeAttrResourceId(MoveFileActivity.this, R.attr.icon_dialog_error)).setTwoButtons(false).setMessage(msgContent).show(getSupportFragmentManager(), "dlg");

                } else if (!MoveFileActivity.this.sourceFolder.getFile().canWrite()) {
                    String msgContent = MoveFileActivity.this.getString(R.string.movefile_folder_permission_error);
                    new MessageDialogFragment().setIcon(AppUtils.resolveThemeAttrResourceId(MoveFileActivity.this, R.attr.icon_dialog_error)).setTwoButtons(false).setMessage(msgContent).show(getSupportFragmentManager(), "dlg");

                } else if (MoveFileActivity.this.sourceFolder.isSameFolder(MoveFileActivity.this.destFolder)) {
                    String msgContent = MoveFileActivity.this.getString(R.string.movefile_folder_same_error);
                    new MessageDialogFragment().setIcon(AppUtils.resolveThemeAttrResourceId(MoveFileActivity.this, R.attr.icon_dialog_error)).setTwoButtons(false).setMessage(msgContent).show(getSupportFragmentManager(), "dlg");

                } else {
                    MoveFileActivity.this.moveTask = new MoveFileTask();
                    // The empty parameter array is not used by doInBackground.
                    MoveFileActivity.this.moveTask.execute(new String[0]);
                }
            }
        };
        View.OnClickListener stopOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoveFileActivity.this.cancelRequested = true;
            }
        };

        // Tapping the source label opens the picker unless changes are disallowed and a valid
        // source was supplied; in that case the label is disabled.
        if (this.folderChangeAllowed || this.sourceFolder == null) {
            this.fromView.setOnClickListener(folderOnClick);
        } else {
            this.fromView.setEnabled(false);
        }

        this.positiveButton.setText(getString(R.string.general_ok));
        this.positiveButton.setOnClickListener(okOnClick);
        this.negativeButton.setText(getString(R.string.general_cancel));
        this.negativeButton.setOnClickListener(cancelOnClick);
        this.cancelButton.setOnClickListener(stopOnClick);

        // Rechecking error
        if (this.sourceFolder == null) {
            // Set change flag ON as there's no valid source folder
            this.folderChangeAllowed = true;
        }
        if (this.destFolder == null) {
            finish();
        }
    }

    // Block the back key while the dialog is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only back-key down events, so the dialog cannot be closed with back at any
        // time, including during a move; all other keys go to the superclass.
        boolean result = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                result = true;
            }
        }

        if (result) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Inner classes
    private class MoveFileTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Runs on the background thread; the result is 0 when the loop completes, -1 when the
            // source lists no files, and -2 when stopped.
            int result = MoveFileActivity.this.moveFiles();
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // -2 finishes with no message. 0 and -1 both show the moved count, which is 0 for -1,
            // and finish once that dialog is dismissed.
            if (result == -2) {
                // Successfully cancelled
                MoveFileActivity.this.finishWithResult();
            } else {
                // Show result
                MessageDialogFragment.MessageDialogDismissListener cancelListener = new MessageDialogFragment.MessageDialogDismissListener() {
                    @Override
                    public void onDismissed() {
                        MoveFileActivity.this.finishWithResult();
                    }
                };

                String msgContent = MoveFileActivity.this.getString(R.string.movefile_msg_moved_filecount);
                // String.replace swaps every literal %d in the resource text for the count, so a
                // message like "%d moved" with 4 files becomes "4 moved".
                msgContent = msgContent.replace("%d", "" + MoveFileActivity.this.movedCount);

                new MessageDialogFragment().setTwoButtons(false).setMessage(msgContent).setDismissListener(cancelListener).show(getSupportFragmentManager(), "dlg");
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] = max, values[1] = current, values[2] = color

            // User values[0] and values[1] for progress measurement
            MoveFileActivity.this.processView.setText(values[1] + " / " + values[0]);
            // The color is applied as a MULTIPLY filter on the bar's drawable; moveFiles always
            // passes yellow.
            MoveFileActivity.this.progressBar.setProgress(values[1]);
            MoveFileActivity.this.progressBar.setMax(values[0]);

            // Change color of progress bar
            MoveFileActivity.this.progressBar.getProgressDrawable().setColorFilter(values[2], PorterDuff.Mode.MULTIPLY);
        }

        /**
         * Called from the background thread; publishProgress delivers the max, current and color
         * values to onProgressUpdate on the UI thread.
         */
        public void reportProgress(int max, int current, int color) {
            publishProgress(max, current, color);
        }

        @Override
        protected void onPreExecute() {
            // Locks orientation for the whole run; finishWithResult is the only place here that
            // releases it.
            MoveFileActivity.this.lockOrientation(0);

            // Hide everything first
            MoveFileActivity.this.messageView.setVisibility(View.GONE);
            MoveFileActivity.this.fromLabelView.setVisibility(View.GONE);
            MoveFileActivity.this.fromView.setVisibility(View.GONE);
            MoveFileActivity.this.toLabelView.setVisibility(View.GONE);
            MoveFileActivity.this.toView.setVisibility(View.GONE);

            // Show progress bar and cancel buttons
            MoveFileActivity.this.processView.setVisibility(View.VISIBLE);
            MoveFileActivity.this.progressBar.setVisibility(View.VISIBLE);
            MoveFileActivity.this.cancelButton.setVisibility(View.VISIBLE);
            MoveFileActivity.this.negativeButton.setVisibility(View.GONE);
            MoveFileActivity.this.positiveButton.setVisibility(View.GONE);

            // Also stops the hidden source label from taking clicks, so the picker cannot open
            // during a move.
            MoveFileActivity.this.fromView.setClickable(false);
        }
    }
}
