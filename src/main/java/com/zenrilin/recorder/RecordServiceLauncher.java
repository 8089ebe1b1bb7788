/*
 * Forwards a launch request to RecordService; startRecording ignores its context, text and button
 * arguments.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi (23)
public class RecordServiceLauncher {

  public static void startRecording(final Context ctx, String userInputText, int userClickButton) {

    RecordService.handleLaunchRequest();

  }

}
