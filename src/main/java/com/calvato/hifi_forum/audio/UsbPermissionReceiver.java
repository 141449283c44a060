/*
 * Receives the USB permission broadcast and forwards its granted flag to the single callback held
 * in CommonUtils.pendingUsbCallback.
 */
package com.calvato.hifi_forum.audio;

import app.support.CommonUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.audio.MainPostCallback;

/** 把 USB 授权结果交给等待中的回调，回调只用一次。 */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra is read as denied.
        boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        MainPostCallback pending = CommonUtils.pendingUsbCallback;
        // The field is cleared before invoking, so a repeat broadcast finds null and does nothing.
        CommonUtils.pendingUsbCallback = null;
        if (pending != null) {
            pending.invoke(Boolean.valueOf(granted));
        }
    }
}
