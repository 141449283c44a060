/*
 * Predicate that applies a value through CommonUtils.applyClockSetting with the stored USB
 * connection, clock topology and alt setting.
 */
package app.audio;

import android.hardware.usb.UsbDeviceConnection;

import app.support.CommonUtils;
import kotlin.jvm.functions.Function1;

public final class UsbTransferCheck implements Function1 {

    public final UsbDeviceConnection connection;

    public final UsbClockTopology descriptor;

    public final UsbAltSetting endpoint;

    public UsbTransferCheck(UsbDeviceConnection connection, UsbClockTopology descriptor, UsbAltSetting endpoint) {
        this.connection = connection;
        this.descriptor = descriptor;
        this.endpoint = endpoint;
    }

    @Override
    public Object invoke(Object v) {
        int value = (Integer) v;
        // The result is true only when the value returned equals the one requested, so any other
        // outcome counts as the setting not being applied.
        return CommonUtils.applyClockSetting(this.connection, this.descriptor, this.endpoint, value) == value;
    }
}
