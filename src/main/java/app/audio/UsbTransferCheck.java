package app.audio;

import android.hardware.usb.UsbDeviceConnection;

import a4.l_2;
import app.support.CommonUtils;

public final class UsbTransferCheck implements l_2 {

    public final UsbDeviceConnection connection;

    public final UsbClockTopology descriptor;

    public final UsbAltSetting endpoint;

    public UsbTransferCheck(UsbDeviceConnection connection, UsbClockTopology descriptor, UsbAltSetting endpoint) {
        this.connection = connection;
        this.descriptor = descriptor;
        this.endpoint = endpoint;
    }

    @Override
    public Object f(Object v) {
        int value = (Integer) v;
        // Matches only when applying the clock setting returns exactly the requested value. v must
        // be an Integer.
        return CommonUtils.applyClockSetting(this.connection, this.descriptor, this.endpoint, value) == value;
    }
}
