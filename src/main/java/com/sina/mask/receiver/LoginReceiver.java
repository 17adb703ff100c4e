/*
 * Declares an empty abstract broadcast receiver base for subclasses.
 */
package com.sina.mask.receiver;

import android.content.BroadcastReceiver;

public abstract class LoginReceiver extends BroadcastReceiver {
}
