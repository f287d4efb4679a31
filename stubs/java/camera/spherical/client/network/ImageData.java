// Stand-in for the unserved 360-camera client library (camera.spherical.client): an image
// downloaded from the camera, held in memory.
package camera.spherical.client.network;

public class ImageData {
    private final byte[] rawData;

    public ImageData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getRawData() {
        return rawData;
    }
}
