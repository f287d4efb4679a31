// Stand-in for the unserved 360-camera client library (camera.osc.client): the part of the
// camera's /osc/info answer the app reads.
package camera.osc.client.api;

public class DeviceInfo {
    private final String serialNumber;

    public DeviceInfo(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /** The camera's serial number; "" when the camera did not report one. */
    public String getSerialNumber() {
        return serialNumber;
    }
}
