/*
 * Checks and repairs the clip index in the content provider for one clip type (0 or 1, passed in
 * the "nct" extra) against the clip files in storage, showing progress in a small dialog-styled
 * window. The OK button starts a background RebuildTask in scan mode, and scanIndex fills three
 * lists: files without a record, files whose record names a different file, and records without a
 * file. The scan result decides which message dialog appears next. If the user confirms, the same
 * task class runs again in repair mode, and repairIndex works through those lists. Both phases
 * report progress through publishWork and stop early when cancelRequested is set from the UI
 * thread.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class RebuildIndexActivity extends BaseDialogActivity {

    /**
     * Intent extra key holding the clip type. onCreate finishes the activity unless it yields 0 or
     * 1.
     */
    public static final String EXTRA_CLIP_TYPE = "nct";

    private RebuildTask rebuildTask = null;

    /**
     * Written on the UI thread by the button listener and read on the worker thread inside the
     * loops. volatile makes the worker see the change.
     */
    private volatile boolean cancelRequested = false;

    private TextView messageView = null;
    private ProgressBar progressBar = null;
    private Button okButton = null;

    /**
     * Selects what doInBackground runs: true for scanIndex, false for repairIndex. It also tells
     * onPostExecute which phase just ended.
     */
    private volatile boolean scanPhase = true;
    /**
     * True from the moment the user confirms the repair until the delayed runnable starts the
     * repair task. During that gap the button and Back still count as busy.
     */
    private volatile boolean dialogShowing = false;

    /**
     * Paths from StorageManager.listFiles for the current clip type. The three index lists below
     * refer into this list by position, so it must not change between scan and repair.
     */
    private ArrayList<String> clipPaths = new ArrayList<String>();
    private ArrayList<Integer> missingFileIndexes = new ArrayList<Integer>();
    private ArrayList<Integer> mismatchedIndexes = new ArrayList<Integer>();
    /**
     * Despite its name, this list holds the _id of each record with no matching file, and
     * deleteByClipTypeAndId consumes it as ids.
     */
    private ArrayList<Long> orphanRecordTimes = new ArrayList<Long>();
    private int clipType = -1;

    /**
     * Runs on the worker thread. Returns 0 on success, -1 when listFiles returns null, and -2 when
     * cancelled. Pass one walks the files and looks each one up in the index. Pass two walks the
     * index and looks each record up among the files.
     */
    private int scanIndex() {
        missingFileIndexes.clear();
        mismatchedIndexes.clear();
        orphanRecordTimes.clear();
        ArrayList<Long> recordTimes = new ArrayList<Long>();
        ContentQuery.ClipQuery store = new ContentQuery.ClipQuery();

        StorageManager.getInstance().reload();
        clipPaths = StorageManager.getInstance().listFiles(clipType, false);
        ClipFile clipFile;
        int retCode = 0;

        if (clipPaths != null) {
            clipFile = new ClipFile();

            for (int i = 0; i < clipPaths.size(); i++) {
                // Progress is reported before the cancel check and counts from 1. With 5 files the
                // bar shows 1 / 5 through 5 / 5.
                rebuildTask.publishWork(clipPaths.size(), i + 1, 0xFFFFFF00);
                if (cancelRequested) {
                    retCode = -2;
                    break;
                }
                String filePath = clipPaths.get(i);
                if (!clipFile.load(filePath, false, false, null)) {
                    // A 0 placeholder keeps recordTimes aligned with clipPaths. Pass two only
                    // matches record times above 0, so the placeholder never matches a record.
                    recordTimes.add(Long.valueOf(0));
                    continue;
                }
                recordTimes.add(Long.valueOf(clipFile.recordTime));

                String clipFileName = null;
                Cursor cursor = store.queryWithDefaults("ClipType=? and RecordTime=?", new String[] {
                        String.valueOf(clipType), String.valueOf(clipFile.recordTime)
                }, null);
                if (cursor != null) {
                    int idxFileName = cursor.getColumnIndex("ClipFileName");
                    if (cursor.moveToFirst()) {
                        clipFileName = cursor.getString(idxFileName);
                    }
                    cursor.close();
                }

                // No record has this clip type and record time, so repairIndex step 1 will insert
                // one.
                if (clipFileName == null) {
                    missingFileIndexes.add(i);
                } else {
                    if (!filePath.equals(clipFileName)) {
                        // The record points to another file. If that file is gone, the record is
                        // re-pointed later (step 3). If it exists, this file is a duplicate, and
                        // it is deleted now together with its txt companion.
                        if (StorageManager.getInstance().findFile(clipFileName) == null) {
                            mismatchedIndexes.add(i);
                        } else {
                            final String hdrFilePath = ClipFile.txtNameFor(filePath);
                            StorageManager.getInstance().deleteFile(filePath);
                            StorageManager.getInstance().deleteFile(hdrFilePath);
                        }
                    }
                }
            } // end of loop
        } else {
            retCode = -1;
        }

        // Retrieve records from the DB and make sure all of records have clip files.
        if (retCode == 0) {
            Cursor cursor = store.queryWithDefaults("ClipType=?", new String[] {
                String.valueOf(clipType)
            }, null);
            if (cursor != null) {
                int idxId = cursor.getColumnIndex("_id");
                int idxRecordTime = cursor.getColumnIndex("RecordTime");
                cursor.moveToFirst();
                int i = 0;
                // moveToFirst on an empty cursor leaves it after the last row, so the loop body
                // never runs.
                while (!cursor.isAfterLast()) {
                    i++;
                    rebuildTask.publishWork(cursor.getCount(), i, 0xFFFF00FF);
                    if (cancelRequested) {
                        retCode = -2;
                        break;
                    }
                    long rowid = cursor.getLong(idxId);
                    long rtime = cursor.getLong(idxRecordTime);
                    boolean isMissing = true;
                    // A record with RecordTime 0 or less, or with a time matching no loaded file,
                    // is treated as orphaned. The search is linear, so the cost grows as records
                    // times files.
                    if (rtime > 0) {
                        for (long rt : recordTimes) {
                            if (rt == rtime) {
                                isMissing = false;
                                break;
                            }
                        }
                    }
                    if (isMissing) {
                        orphanRecordTimes.add(rowid);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        return retCode;
    }

    /**
     * Runs on the worker thread after the user confirms. It uses the lists filled by the last
     * scanIndex, and the return codes match scanIndex. Database changes are made between
     * adjustNotifyGate(false) and adjustNotifyGate(true), followed by one notifyClipUriChanged
     * call. The cancel path also reaches those closing calls.
     */
    private int repairIndex() {
        SqlProvider.adjustNotifyGate(false);
        int retCode = 0;
        if (clipPaths != null) {
            MediaMetadataRetriever retriever;
            ClipFile clipFile;
            String clipfile;
            // One retriever is shared by every load in step 1 and released after the loop.
            retriever = new MediaMetadataRetriever();
            clipFile = new ClipFile();
            for (int i = 0; i < missingFileIndexes.size(); i++) {
                rebuildTask.publishWork(missingFileIndexes.size(), i + 1, 0xFFFFFF00);
                if (cancelRequested) {
                    retCode = -2;
                    break;
                }
                clipfile = clipPaths.get(missingFileIndexes.get(i));
                // 1) If this clip is recoverable, it will be recovered.
                if (clipFile.load(clipfile, true, true, retriever)) {
                    clipFile.clipNote = ClipFile.readNote(clipfile);
                    String nickname = clipFile.contactName;
                    // A name that is null, empty or contains "-" is replaced by a contact lookup
                    // on the phone number. If the lookup finds a name, the clip and its related
                    // files are renamed to match before the record is inserted.
                    if (nickname == null
                            || (nickname.length() == 0 || nickname.contains("-"))) {
                        nickname = AppUtils.getContactNameByNumber(clipFile.teleNumber, getContentResolver());
                        if (nickname != null && nickname.length() > 0) {
                            // Update the sdcard file using the new nickname.
                            clipFile.contactName = nickname;
                            clipFile.buildFileName();
                            ClipFile.renameClip(clipfile, clipFile.clipFileName);
                            ClipFile.renameClipFiles(clipfile, clipFile.clipFileName);
                        }
                    }
                    // Insert a new data record.
                    getContentResolver().insert(
                            DbContract.ClipContract.CONTENT_URI, clipFile.toContentValues(false));
                } else {
                    // 2) If this clip is not recoverable, delete it.
                    StorageManager.getInstance().deleteFile(clipfile);
                    final String hdrFilePath = ClipFile.txtNameFor(clipfile);
                    StorageManager.getInstance().deleteFile(hdrFilePath);
                }
            } // end of loop
            // Any exception from release is ignored so that steps 3 and 4 still run.
            try {
                retriever.release();
            } catch (Exception ex) {
                // nop
            }
        } else {
            retCode = -1;
        }

        // 3) Re-find records from the index. If there is a filename
        // mismatch, update a database record using the current filename.
        if (retCode == 0) {
            final Uri uri = DbContract.ClipContract.CONTENT_URI;
            final String where = "ClipType=? and RecordTime=?";
            // One args array is reused for every update. Slot 1 is overwritten with each clip's
            // record time, and the 0 here is never sent.
            final String[] whereArgs = new String[] {
                String.valueOf(clipType), String.valueOf(0)
            };
            ContentValues values = new ContentValues();
            ClipFile clipFile = new ClipFile();
            for (int i = 0; i < mismatchedIndexes.size(); i++) {
                rebuildTask.publishWork(mismatchedIndexes.size(), i + 1, 0xFF00FFFF);
                if (cancelRequested) {
                    retCode = -2;
                    break;
                }
                // The record is found by clip type and record time. ProtectType and ClipFileName
                // are then taken from the reloaded file. A file that fails to load is skipped
                // without changes.
                if (clipFile.load(clipPaths.get(mismatchedIndexes.get(i)), false, false, null)) {
                    String filePath = clipFile.clipFileName;
                    whereArgs[1] = String.valueOf(clipFile.recordTime);
                    values.clear();
                    values.put("ProtectType", Integer.valueOf(clipFile.protectType));
                    values.put("ClipFileName", filePath);
                    BBApplication.getContext().getContentResolver()
                            .update(uri, values, where, whereArgs);
                }
            }
        }

        // 4) Delete records that have no clip file.
        if (retCode == 0) {
            ContentQuery.ClipQuery store = new ContentQuery.ClipQuery();
            for (int i = 0; i < orphanRecordTimes.size(); i++) {
                rebuildTask.publishWork(orphanRecordTimes.size(), i + 1, 0xFFFF00FF);
                if (cancelRequested) {
                    retCode = -2;
                    break;
                }
                // The value passed is the _id collected by scanIndex, not a record time.
                store.deleteByClipTypeAndId(clipType,
                        orphanRecordTimes.get(i));
            }
        }

        SqlProvider.adjustNotifyGate(true);
        SqlProvider.notifyClipUriChanged();

        return retCode;
    }

    /**
     * One class serves both phases. A new instance is created for each run, because an AsyncTask
     * can execute only once.
     */
    private class RebuildTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            if (scanPhase) {
                return scanIndex();
            } else {
                return repairIndex();
            }
        }

        @Override
        protected void onPostExecute(Integer retCode) {
            // After repair the window always closes, whether repair finished, was cancelled or
            // could not list files.
            if (!scanPhase) {
                closeDialog();
                return;
            }

            if (retCode == -2) { // Cancelled
                closeDialog();
                return;
            }

            MessageDialogFragment.MessageDialogButtonListener buttonListener = new MessageDialogFragment.MessageDialogButtonListener() {
                public void onButtonClicked(int which) {
                    closeDialog();
                }
            };
            MessageDialogFragment.MessageDialogDismissListener dismissListener = new MessageDialogFragment.MessageDialogDismissListener() {
                public void onDismissed() {
                    closeDialog();
                }
            };
            MessageDialogFragment dialogBuilder = new MessageDialogFragment();

            // -1 means the clip folder could not be listed. The message names the save-folder
            // preference so the user knows where to fix it.
            if (retCode == -1) {
                String msg = getString(R.string.rebuild_index_error_folder).replace(
                        "%s",
                        "\"" + getString(R.string.pref_item_clip_save_folder) + "\"");
                dialogBuilder
                        .setIcon(AppUtils.resolveThemeAttrResourceId(RebuildIndexActivity.this,
                                R.attr.icon_dialog_error))
                        .setTwoButtons(false)
                        .setButtonListener(buttonListener)
                        .setMessage(msg)
                        .setDismissListener(dismissListener)
                        .show(getSupportFragmentManager(), "dlg");
            } else if (missingFileIndexes.size() == 0 && mismatchedIndexes.size() == 0
                    && orphanRecordTimes.size() == 0) {
                String msg = getString(R.string.rebuild_index_ok).replace(
                        "%s", StorageManager.getInstance().displayPath);
                dialogBuilder
                        .setTwoButtons(false)
                        .setButtonListener(buttonListener)
                        .setMessage(msg)
                        .setDismissListener(dismissListener)
                        .show(getSupportFragmentManager(), "dlg");
            } else {
                // The format string receives three counts in this order: files without records,
                // records to re-point, and orphaned records.
                String msg = String.format(
                        getString(R.string.rebuild_index_ask),
                        missingFileIndexes.size(),
                        mismatchedIndexes.size(),
                        orphanRecordTimes.size());
                dialogBuilder
                        .setTwoButtons(true)
                        .setButtonListener(new MessageDialogFragment.MessageDialogButtonListener() {
                            @Override
                            public void onButtonClicked(int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    closeDialog();
                                } else {
                                    // The repair task starts from a handler runnable about 50 ms
                                    // later instead of directly. dialogShowing stays true until
                                    // the runnable runs, so a click or Back in that window is
                                    // treated as busy.
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogShowing = false;
                                            scanPhase = false;
                                            rebuildTask = new RebuildTask();
                                            rebuildTask.execute(new String[0]);
                                        }
                                    };
                                    try {
                                        BBApplication.getHandler().postDelayed(runnable, 50);
                                    } catch (Exception e) {
                                        // Ignore
                                    }
                                    dialogShowing = true;
                                }
                            }
                        })
                        .setMessage(msg)
                        .show(getSupportFragmentManager(), "dlg");

            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values holds {max, current, color}, the order publishWork packs them in.
            messageView.setText(values[1] + " / " + values[0]);
            progressBar.setProgress(values[1]);
            progressBar.setMax(values[0]);
            // The third value tints the bar per step. Each loop passes its own constant, so the
            // user can tell the phases apart.
            progressBar.getProgressDrawable().setColorFilter(values[2], PorterDuff.Mode.MULTIPLY);
        }

        /**
         * Lets the outer methods call the protected publishProgress from the worker thread.
         * Updates are delivered to onProgressUpdate on the UI thread.
         */
        public void publishWork(int maxValue, int current, int color) {
            publishProgress(new Integer[] {
                    maxValue, current, color
            });
        }

        @Override
        protected void onPreExecute() {
            // Rotation is locked while a task runs. closeDialog unlocks it again before finishing.
            lockOrientation(0);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText("");
            // The same button becomes Cancel. Its listener sees the running task and sets
            // cancelRequested instead of starting another run.
            okButton.setText(R.string.general_cancel);
            progressBar.setVisibility(View.VISIBLE);
        }
    } // end of RebuildTask

    /**
     * Every path that ends the activity after a run goes through here, so the orientation lock
     * from onPreExecute is always released.
     */
    private void closeDialog() {
        unlockOrientation(0);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setFinishOnTouchOutside(false);
        }

        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.layout_rebuildindex_activity);

        getWindow().setFeatureDrawableResource(
                Window.FEATURE_LEFT_ICON, AppUtils.resolveThemeAttrResourceId(
                        this, R.attr.icon_dialog_normal));

        // Portrait uses 90% of the width. Landscape uses 70% of the width, capped at 1.5 times the
        // height. On 1920x1080 that gives min(1344, 1620) = 1344, and on 1080x1920 it gives 972.
        int squareSide = getWindowManager().getDefaultDisplay().getWidth();
        int d = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (squareSide < d) {
            lp.width = squareSide * 9 / 10;
        } else {
            lp.width = squareSide * 7 / 10;
            int margin = d * 3 / 2;
            if (lp.width > margin) {
                lp.width = margin;
            }
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_CLIP_TYPE)) {
            clipType = extras.getInt(EXTRA_CLIP_TYPE);
        }
        // A missing extra leaves clipType at -1 and also leads here.
        if (clipType != 0 && clipType != 1) {
            finish();
        }

        messageView = (TextView) findViewById(R.id.textMsg);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        okButton = (Button) findViewById(R.id.buttonOk);

        String msg = getString(R.string.rebuild_index_message).replace(
                "%s", "\"" + StorageManager.getInstance().displayPath + "\"");
        messageView.setText(msg);

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // While busy, a click only requests cancellation. The loops notice the flag at
                // their next step, and the task then returns -2.
                if (dialogShowing
                        || (rebuildTask != null && rebuildTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    cancelRequested = true;
                } else {
                    scanPhase = true;
                    rebuildTask = new RebuildTask();
                    rebuildTask.execute(new String[0]);
                }
            }
        };
        okButton.setOnClickListener(listener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is consumed while a task runs or a repair is about to start, so the
                    // window cannot close mid-run. Otherwise the key goes to the default handling.
                    if (dialogShowing
                            || (rebuildTask != null && rebuildTask.getStatus() == AsyncTask.Status.RUNNING)) {
                        handled = true;
                    }
                    break;
            }
        }

        return handled ? true : super.onKeyDown(keyCode, event);
    }

}
