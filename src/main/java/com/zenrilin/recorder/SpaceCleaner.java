/*
 * Deletes the oldest unprotected clips of one type until that type's total file size fits the
 * megabyte limit stored in preferences. It first sums ClipFileSize for the type. Only when the sum
 * exceeds the limit does it walk the clips by StartTime, oldest first, removing each row along
 * with its file and note. Provider change notifications are held off during the loop and fired
 * once at the end. A static flag makes a call that starts while a clean is running return at once.
 */
package com.zenrilin.recorder;

import android.database.Cursor;

/**
 * Space cleaner, in order to make storage fit for limitation.
 */
public class SpaceCleaner {
    /**
     * Set for the length of a clean; volatile so a call on another thread sees a clean in
     * progress.
     */
    private static volatile boolean running;

    public static void clean(final int clipType) {
        if (running) {
            return;
        }

        running = true;

        final int limitMb;

        // Clip type 0 is a call, any other type a memo.
        if (clipType == 0) {
            String pref = BBApplication.getPreferences().getString("pref_item_max_space_limited_call", "0");
            // The limit is stored as a string, and the default "0" turns cleaning off.
            limitMb = Integer.valueOf(pref);
        } else {
            String pref = BBApplication.getPreferences().getString("pref_item_max_space_limited_memo", "0");
            limitMb = Integer.valueOf(pref);
        }

        // Long arithmetic keeps large limits in range: 4096 MB is 4294967296 bytes, beyond the int
        // range.
        long limitBytes = (long) limitMb * 1024L * 1024L;
        long deletedBytes = 0L;

        // A zero or negative limit skips everything, and the flag is still cleared.
        if (limitBytes > 0) {
            final ContentQuery.ClipQuery clipQuery = new ContentQuery.ClipQuery();
            String clipTypeParam = String.valueOf(clipType);
            String selection = "ClipType=?";
            String[] args = new String[]{clipTypeParam};
            String[] projection = new String[]{"sum(ClipFileSize) AS sum"};

            long totalByte = 0L;
            Cursor cursor = clipQuery.query(projection, selection, args, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    totalByte = cursor.getLong(0);
                }
                cursor.close();
            }

            if (totalByte > limitBytes) {
                // Holds off notifications so each delete does not fire its own change; they are
                // reopened and fired once after the loop.
                SqlProvider.adjustNotifyGate(false);

                String sort = "StartTime ASC";
                cursor = clipQuery.queryWithDefaults(selection, args, sort);
                if (cursor != null) {
                    int indexId = cursor.getColumnIndex("_id");
                    int indexClipFileName = cursor.getColumnIndex("ClipFileName");
                    int indexClipFileSize = cursor.getColumnIndex("ClipFileSize");
                    int indexProtectType = cursor.getColumnIndex("ProtectType");

                    long clipId;
                    String clipFileName;
                    long clipFileSize;
                    int count = 0;
                    int protectType;
                    // Bytes to free. With a 100 MB limit and 130 MB stored this is 30 MB, and
                    // deletion stops as soon as the deleted sizes reach 30 MB.
                    long extraSize = totalByte - limitBytes;

                    // Ends at the end of the cursor or once enough is freed. If only protected
                    // clips remain, the total can stay above the limit.
                    for (cursor.moveToFirst(); ; cursor.moveToNext()) {
                        if (!cursor.isAfterLast()) {
                            clipId = cursor.getLong(indexId);
                            clipFileName = cursor.getString(indexClipFileName);
                            clipFileSize = cursor.getLong(indexClipFileSize);
                            protectType = cursor.getInt(indexProtectType);

                            // Protected clips are never deleted automatically.
                            if (protectType != 1) {
                                // The file and note are removed only when the row delete succeeds.
                                // deletedBytes counts the size recorded in the row.
                                if (clipQuery.deleteByClipTypeAndId(clipType, clipId) > 0) {
                                    if (clipFileName != null && clipFileName.length() > 0) {
                                        ClipFile.deleteFileByName(clipFileName);
                                        ClipFile.saveNote(clipFileName, "");
                                    }

                                    count += 1;
                                    deletedBytes += clipFileSize;

                                    if (deletedBytes >= extraSize) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }

                    cursor.close();

                    // Writes a log line only when at least one clip was removed.
                    if (count > 0) {
                        String message = "Max space limited " + AppUtils.formatFileSize(limitBytes)
                                + ", Total space occupied " + AppUtils.formatFileSize(totalByte)
                                + ", Auto deleted " + count + (clipType == 0 ? " calls" : " memos")
                                + " (" + AppUtils.formatFileSize(deletedBytes) + ")";
                        HardwareLogFile.writeLine(message, true);
                    }
                }

                SqlProvider.adjustNotifyGate(true);
                SqlProvider.notifyClipUriChanged();
            }
        }

        // Cleared so later calls can run again.
        running = false;
    }
}
