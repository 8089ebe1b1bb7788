/*
 * Builds the message shown when a clip cannot be recorded, from the clip type, input source and
 * encoder. The constructor reads localized strings through BBApplication, puts quotes around the
 * option labels, and substitutes them into the chosen message. Audio in communication mode takes
 * priority over every other case.
 */
package com.zenrilin.recorder;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.android.cts.zenrilin.recorder.R;

/**
 * Determines the error for an unrecordable property
 */
public class ErrorInfo {
    public boolean canRecord = false;
    public String errorMessage = null;

    public ErrorInfo(int type, int inputSource, int outputFormat, int encoder) {
        // callLabel is also kept unquoted, because the call message uses it quoted for %s1 and
        // plain for %s2.
        String callLabel = BBApplication.getContext().getString(R.string.pref_item_record_source_call);
        String modeCall = "\""+callLabel+"\"";
        String modeMemo = BBApplication.getContext().getString(R.string.pref_item_record_source_memo);
        modeMemo = "\""+modeMemo+"\"";
        String encoderLabel = BBApplication.getContext().getString(R.string.pref_item_record_encoder);
        encoderLabel = "\""+encoderLabel+"\"";

        // canRecord is set false only in the communication-mode case below; the other cases set a
        // message but leave canRecord true.
        canRecord = true;
        if (BBApplication.getAudioManager().getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            errorMessage = BBApplication.getContext().getString(R.string.msg_record_voip_error);
            canRecord = false;
        }
        if (errorMessage == null) {
            // Clip type 1 is a memo, otherwise a call
            if (type == 1) {
                // A memo whose source is not 1 points the user to the memo source option; source 1
                // with AAC points to the encoder option; anything else gets the plain memo
                // message.
                if (inputSource != 1)
                    errorMessage = BBApplication.getContext().getString(R.string.msg_record_memo_error_option).replace("%s", modeMemo);
                else if (encoder == MediaRecorder.AudioEncoder.AAC)
                    errorMessage = BBApplication.getContext().getString(R.string.msg_record_memo_error_option).replace("%s", encoderLabel);
                else
                    errorMessage = BBApplication.getContext().getString(R.string.msg_record_memo_error);
            } else {
                // For calls, sources 1 and 5 go on to the encoder check, and any other source gets
                // the mode message.
                if (inputSource != 1 && inputSource != 5) {
                    errorMessage = BBApplication.getContext().getString(R.string.msg_record_call_error_mode).replace("%s1", modeCall).replace("%s2", callLabel);
                } else {
                    if (encoder == MediaRecorder.AudioEncoder.AAC)
                        errorMessage = BBApplication.getContext().getString(R.string.msg_record_call_error_option).replace("%s", encoderLabel);
                    else
                        errorMessage = BBApplication.getContext().getString(R.string.msg_record_call_error);
                }
            }
        }
    }
}
