package app.dratelor;

/**
 * A UPnP media renderer found by SSDP and filled from its device description. Devices are the
 * same when their UDN is, so the discovery list holds each renderer once.
 */
public class DlnaDevice {

    public String udn;
    public String location;
    public String friendlyName;
    public String modelName;
    public String manufacturer;
    public String avTransportUrl;
    public String renderingControlUrl;
    public String status;
    public long lastSeen;

    public DlnaDevice() {
        this.lastSeen = System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DlnaDevice && udn != null && udn.equals(((DlnaDevice) o).udn);
    }

    @Override
    public int hashCode() {
        return udn != null ? udn.hashCode() : 0;
    }
}
