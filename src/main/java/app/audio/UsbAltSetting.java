package app.audio;

/**
 * One streaming alt setting with an isochronous OUT endpoint, read from the raw configuration
 * descriptors. subslotSize is bus bytes per sample; discreteRates, minRate and maxRate hold the
 * UAC1 rates (empty or 0 otherwise); featureUnitId is -1 if none; maxPacketSize is
 * (mult + 1) * (wMaxPacketSize & 0x7FF).
 */
public final class UsbAltSetting {
    public final int interfaceNumber;
    public final int altSetting;
    public final boolean isUac2;
    public final int channels;
    public final int subslotSize;
    public final int bitResolution;
    public final int[] discreteRates;
    public final int minRate;
    public final int maxRate;
    public final int controlInterface;
    public final int featureUnitId;
    public final int endpointAddress;
    public final boolean async;
    public final int maxPacketSize;
    public final int interval;
    public final boolean rawData;

    // Set from the first iso IN endpoint of the same alt setting; -1 until then.
    public int feedbackEndpoint = -1;
    // 4 or more means high speed.
    public int feedbackPacketSize = 0;

    public UsbAltSetting(int interfaceNumber, int altSetting, boolean isUac2, int channels, int subslotSize,
                         int bitResolution, int[] discreteRates, int minRate, int maxRate, int controlInterface,
                         int featureUnitId, int endpointAddress, boolean async, int maxPacketSize, int interval,
                         boolean rawData) {
        this.interfaceNumber = interfaceNumber;
        this.altSetting = altSetting;
        this.isUac2 = isUac2;
        this.channels = channels;
        this.subslotSize = subslotSize;
        this.bitResolution = bitResolution;
        this.discreteRates = discreteRates;
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.controlInterface = controlInterface;
        this.featureUnitId = featureUnitId;
        this.endpointAddress = endpointAddress;
        this.async = async;
        this.maxPacketSize = maxPacketSize;
        this.interval = interval;
        this.rawData = rawData;
    }
}
