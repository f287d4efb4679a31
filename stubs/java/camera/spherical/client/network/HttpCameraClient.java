// Stand-in for the unserved 360-camera client library (camera.spherical.client): talks to the
// camera with the Open Spherical Camera HTTP API: POST /osc/commands/execute (camera.takePicture,
// camera.getLivePreview, camera.getImage for OSC 1 file URIs), POST /osc/commands/status to follow
// a running shot, and a plain GET of the file URL to download the picture. The address the code
// names (192.168.1.1, the camera's own Wi-Fi address) can be redirected with the system property
// "camera.host" (host or host:port), e.g. to 127.0.0.1:8080 for a local stand-in camera.
package camera.spherical.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpCameraClient {
    /** What takePicture reports: whether the camera accepted the shot. */
    public enum ShotStatus { SUCCESS, FAILURE }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final long STATUS_INTERVAL_MS = 500;
    private static final long SHOT_TIMEOUT_MS = 60_000;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private final String baseUrl;

    public HttpCameraClient(String host) {
        this.baseUrl = "http://" + System.getProperty("camera.host", host);
    }

    /**
     * Starts a shot. The listener then hears, from a background thread, the status checks, the new
     * file (onObjectChanged) and onCompleted, or onError. A refused command is reported to
     * onError at once and returns FAILURE.
     */
    public ShotStatus takePicture(final CameraEventListener listener) {
        final JsonObject started;
        try {
            started = command("/osc/commands/execute", commandBody("camera.takePicture", new JsonObject()));
        } catch (IOException e) {
            listener.onError(e.getMessage());
            return ShotStatus.FAILURE;
        }
        if ("error".equals(string(started, "state"))) {
            listener.onError(errorMessage(started));
            return ShotStatus.FAILURE;
        }
        Thread follower = new Thread(new Runnable() {
            @Override
            public void run() {
                follow(started, listener);
            }
        }, "HttpCameraClient-takePicture");
        follower.setDaemon(true);
        follower.start();
        return ShotStatus.SUCCESS;
    }

    /** Downloads the picture named by onObjectChanged (a file URL, or an OSC 1 file URI). */
    public ImageData getImage(String fileId, ImageDownloadListener listener) throws IOException {
        Request request;
        if (fileId.startsWith("http://") || fileId.startsWith("https://")) {
            request = new Request.Builder().url(fileId).build();
        } else {
            JsonObject parameters = new JsonObject();
            parameters.addProperty("fileUri", fileId);
            request = post("/osc/commands/execute", commandBody("camera.getImage", parameters));
        }
        try (Response response = HTTP.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Image download failed: HTTP " + response.code());
            }
            long total = body.contentLength();
            listener.onTotalSize(total);
            ByteArrayOutputStream out = new ByteArrayOutputStream(total > 0 ? (int) total : 1 << 20);
            InputStream in = body.byteStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                listener.onDataReceived(read);
            }
            return new ImageData(out.toByteArray());
        }
    }

    /** Opens the live preview: the camera's MJPEG stream (read it with MJpegInputStream). */
    public InputStream getLivePreview() throws IOException {
        Response response = HTTP.newCall(post("/osc/commands/execute",
                commandBody("camera.getLivePreview", new JsonObject()))).execute();
        ResponseBody body = response.body();
        if (!response.isSuccessful() || body == null) {
            response.close();
            throw new IOException("camera.getLivePreview failed: HTTP " + response.code());
        }
        return body.byteStream();
    }

    private void follow(JsonObject state, CameraEventListener listener) {
        long deadline = System.currentTimeMillis() + SHOT_TIMEOUT_MS;
        try {
            while (true) {
                String current = string(state, "state");
                if ("error".equals(current)) {
                    listener.onError(errorMessage(state));
                    return;
                }
                if ("done".equals(current)) {
                    String file = resultFile(state);
                    if (file != null) {
                        listener.onObjectChanged(file);
                    }
                    listener.onCompleted();
                    return;
                }
                String id = string(state, "id");
                if (id == null) {
                    listener.onError("The camera gave no command id to follow");
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    listener.onError("The camera did not finish the shot in time");
                    return;
                }
                Thread.sleep(STATUS_INTERVAL_MS);
                JsonObject body = new JsonObject();
                body.addProperty("id", id);
                state = command("/osc/commands/status", body);
                listener.onCheckStatus("done".equals(string(state, "state")));
            }
        } catch (IOException e) {
            listener.onError(e.getMessage());
        } catch (InterruptedException e) {
            listener.onError("interrupted");
        }
    }

    private JsonObject command(String path, JsonObject body) throws IOException {
        try (Response response = HTTP.newCall(post(path, body)).execute()) {
            ResponseBody responseBody = response.body();
            String text = responseBody != null ? responseBody.string() : "";
            JsonElement json;
            try {
                json = JsonParser.parseString(text);
            } catch (RuntimeException e) {
                throw new IOException(path + ": unreadable answer (HTTP " + response.code() + ")", e);
            }
            if (!json.isJsonObject()) {
                throw new IOException(path + ": unreadable answer (HTTP " + response.code() + ")");
            }
            JsonObject answer = json.getAsJsonObject();
            if (!response.isSuccessful() && !answer.has("state")) {
                answer.addProperty("state", "error");
            }
            return answer;
        }
    }

    private Request post(String path, JsonObject body) {
        return new Request.Builder()
                .url(baseUrl + path)
                .header("X-XSRF-Protected", "1")
                .header("Accept", "application/json")
                .post(RequestBody.create(JSON, body.toString()))
                .build();
    }

    private static JsonObject commandBody(String name, JsonObject parameters) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("parameters", parameters);
        return body;
    }

    private static String resultFile(JsonObject state) {
        JsonElement results = state.get("results");
        if (results == null || !results.isJsonObject()) {
            return null;
        }
        String url = string(results.getAsJsonObject(), "fileUrl");
        return url != null ? url : string(results.getAsJsonObject(), "fileUri");
    }

    private static String errorMessage(JsonObject state) {
        JsonElement error = state.get("error");
        if (error != null && error.isJsonObject()) {
            String message = string(error.getAsJsonObject(), "message");
            String code = string(error.getAsJsonObject(), "code");
            if (message != null || code != null) {
                return code == null ? message : message == null ? code : code + ": " + message;
            }
        }
        return "The camera reported an error";
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
