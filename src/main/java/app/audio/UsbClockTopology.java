package app.audio;

import java.util.List;

/**
 * The UAC2 clock and feature graph of a device. Ids are -1 when absent; selectorPins may be
 * empty. multiplierControls bits 0-1 and 2-3 equal 3 when host-programmable. playbackClockId is
 * the clock of the USB-streaming input terminal, else the last clock source.
 */
public final class UsbClockTopology {
    public final List altSettings;
    public final int controlInterface;
    public final int[] clockSourceIds;
    public final int selectorId;
    public final int[] selectorPins;
    public final int multiplierId;
    public final int multiplierSourceId;
    public final int multiplierControls;
    public final int playbackClockId;
    public final int[] featureUnitIds;

    public UsbClockTopology(List altSettings, int controlInterface, int[] clockSourceIds, int selectorId,
                            int[] selectorPins, int multiplierId, int multiplierSourceId, int multiplierControls,
                            int playbackClockId, int[] featureUnitIds) {
        this.altSettings = altSettings;
        this.controlInterface = controlInterface;
        this.clockSourceIds = clockSourceIds;
        this.selectorId = selectorId;
        this.selectorPins = selectorPins;
        this.multiplierId = multiplierId;
        this.multiplierSourceId = multiplierSourceId;
        this.multiplierControls = multiplierControls;
        this.playbackClockId = playbackClockId;
        this.featureUnitIds = featureUnitIds;
    }
}
