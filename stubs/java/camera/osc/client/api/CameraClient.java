// Stand-in for the unserved 360-camera client library (camera.osc.client): reads the camera's
// device info with the Open Spherical Camera HTTP API (GET /osc/info). The address the code names
// (192.168.1.1, the camera's own Wi-Fi address) can be redirected with the system property
// "camera.host" (host or host:port), e.g. to 127.0.0.1:8080 for a local stand-in camera.
package camera.osc.client.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CameraClient {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    private final String baseUrl;

    public CameraClient(String host) {
        this.baseUrl = "http://" + System.getProperty("camera.host", host);
    }

    /** Blocks on GET /osc/info; throws IOException when the camera does not answer. */
    public DeviceInfo getDeviceInfo() throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl + "/osc/info")
                .header("Accept", "application/json")
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("GET /osc/info failed: HTTP " + response.code());
            }
            JsonElement json;
            try {
                json = JsonParser.parseString(body.string());
            } catch (RuntimeException e) {
                throw new IOException("GET /osc/info: unreadable answer", e);
            }
            if (!json.isJsonObject()) {
                throw new IOException("GET /osc/info: unreadable answer");
            }
            JsonObject info = json.getAsJsonObject();
            JsonElement serial = info.get("serialNumber");
            return new DeviceInfo(serial != null && serial.isJsonPrimitive() ? serial.getAsString() : "");
        }
    }
}
