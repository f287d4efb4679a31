// Stand-in for the unserved 360-camera client library (camera.spherical.client): download
// progress of HttpCameraClient.getImage.
package camera.spherical.client.network;

public interface ImageDownloadListener {
    /** The size the camera announced, or -1 when it did not say. */
    void onTotalSize(long totalSize);

    /** Called for each chunk read, with its size in bytes. */
    void onDataReceived(int size);
}
