// Stand-in for the unserved 360-camera client library (camera.spherical.client): callbacks of
// HttpCameraClient.takePicture, called from a background thread.
package camera.spherical.client.network;

public interface CameraEventListener {
    /** After each status check of the running shot: true once the camera reports it done. */
    void onCheckStatus(boolean checked);

    /** The shot produced a new file: its URL (or, for OSC 1 cameras, its file URI). */
    void onObjectChanged(String objectId);

    /** The shot is finished; onObjectChanged has been called before when a file was produced. */
    void onCompleted();

    /** The shot failed; nothing else is called afterwards. */
    void onError(String message);
}
