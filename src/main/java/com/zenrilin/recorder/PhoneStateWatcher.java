/*
 * PhoneStateListener subclass that adds nothing, so every callback keeps its default behaviour.
 */
package com.zenrilin.recorder;

import android.telephony.PhoneStateListener;

public class PhoneStateWatcher extends PhoneStateListener {

}
