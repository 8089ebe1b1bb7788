/*
 * Models two warning prompts behind one interface. Each kind decides from the SDK level, stored
 * preferences and current app state whether it should be shown, builds its message from string
 * resources, stores a "do not ask again" flag in shared preferences and opens a settings screen.
 * Each flag's key ends with AppUtils.getFirstInstallTime(), so a stored choice only counts while
 * that value is unchanged. getKind() returns a constant that lets callers tell the two kinds
 * apart.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.cts.zenrilin.recorder.R;

public interface PromptOption
{
    /**
     * Distinct values returned by getKind(); PromptUtils.hasSameKind compares prompts by these.
     */
    public static final int KIND_SILENT = 1;
    public static final int KIND_SCOPED = 2;

    int getKind();
    String getMessage();
    boolean needsPrompt();
    void setDoNotAskAgain(boolean doNotAskAgain);
    void openSettings(Context context, int requestCode, String action);

    class SilentPrompt implements PromptOption
    {
        /**
         * Appending the first install time makes the key specific to that value, so a flag saved
         * under another value is not read.
         */
        private static String getSilentPrefKey()
        {
            return "PREF_ITEM_DO_NOT_ASK_AGAIN_SILENT_" +
                AppUtils.getFirstInstallTime();
        }

        @Override
        public String getMessage()
        {
            // The description is wrapped in double quotes, and String.replace substitutes it for
            // every "%s" in the message, not only the first.
            String desc = "\"" + BBApplication.getContext().getString(R.string.accessibility_service_desc) + "\"";
            return BBApplication.getContext().getString(R.string.msg_android10_recordings_silent).replace("%s", desc);
        }

        @Override
        public boolean needsPrompt()
        {
            // Starts false so devices below SDK 29 never prompt; the checks that follow can only
            // clear the result, never set it.
            boolean result = false;

            int sdk = Build.VERSION.SDK_INT;

            if (sdk >= 29)
            {
                result =
                    !BBApplication.getPreferences().getBoolean(getSilentPrefKey(), false);
            }

            // Stored as a string preference with default "1"; a non-numeric value makes parseInt
            // throw.
            int source =
                Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_source_call", String.valueOf(1)));
            // This preference is considered only on exactly SDK 29.
            boolean fix = (sdk == 29) &&
                BBApplication.getPreferences().getBoolean("pref_item_fix_tune_effect", false);
            boolean enabled =
                AppUtils.isAccessibilityServiceEnabled(BBApplication.getContext(),
                                                       RecordService.class);

            // Example: SDK 30, flag unset, source 12 and the accessibility service enabled gives
            // true after each of the first two checks, then false from the last one.
            result &= !(source == 50 ||
                        source == 51);
            result &= !fix;
            result &= !(source == 12 &&
                        enabled);

            return result;
        }

        @Override
        public void setDoNotAskAgain(boolean doNotAskAgain)
        {
            BBApplication.getPreferences().edit().putBoolean(getSilentPrefKey(), doNotAskAgain).apply();
        }

        @Override
        public void openSettings(Context context, int requestCode, String action)
        {
            try
            {
                final Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");

                // A nonzero requestCode casts the context to Activity to get a result callback;
                // zero starts the screen without one. Any exception, including a failed cast, is
                // caught and ignored.
                if (requestCode != 0)
                {
                    Activity activity = (Activity) context;
                    activity.startActivityForResult(intent, requestCode);
                }
                else
                    context.startActivity(intent);
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public int getKind()
        {
            return KIND_SILENT;
        }
    }

    class ScopedStoragePrompt implements PromptOption
    {
        private static String getScopedPrefKey()
        {
            return "PREF_ITEM_DO_NOT_ASK_AGAIN_SCOPED_" +
                AppUtils.getFirstInstallTime();
        }

        @Override
        public String getMessage()
        {
            String drive = BBApplication.getContext().getString(R.string.pref_item_clip_save_drive);
            String folder = BBApplication.getContext().getString(R.string.pref_item_clip_save_folder);

            // Both placeholders are replaced, each with its quoted resource text.
            return BBApplication.getContext().getString(R.string.msg_android11_scoped_storage).replace("%s1", "\"" + drive + "\"").replace("%s2", "\"" + folder + "\"");
        }

        @Override
        public boolean needsPrompt()
        {
            boolean result = false;

            int sdk = Build.VERSION.SDK_INT;

            // Below SDK 30 the result stays false whatever the storage state.
            if (sdk >= 30)
            {
                result =
                    !BBApplication.getPreferences().getBoolean(getScopedPrefKey(), false);
            }

            StorageManager info = StorageManager.getInstance();

            // Prompts only when the current storage is the default drive, or its storage
            // is missing or unavailable.
            result = result && (info.driveType == StorageManager.getDefault().driveType ||
                       info.getStorage() == null ||
                       !info.getStorage().isAvailable());

            return result;
        }

        @Override
        public void setDoNotAskAgain(boolean doNotAskAgain)
        {
            BBApplication.getPreferences().edit().putBoolean(getScopedPrefKey(), doNotAskAgain).apply();
        }

        @Override
        public void openSettings(Context context, int requestCode, String action)
        {
            Intent intent = new Intent(context, SettingsActivity.class);
            intent.setAction("CATEGORY_APP");
            context.startActivity(intent);
        }

        @Override
        public int getKind()
        {
            return KIND_SCOPED;
        }
    }
}
