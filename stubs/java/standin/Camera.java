// Stand-in for the 360 camera, a device (test infrastructure, not part of the app): a plain HTTP
// server on port 80 of 127.0.0.1 (the app's camera clients go there with -Dcamera.host=127.0.0.1)
// speaking the part of the Open Spherical Camera API the camera clients use:
//   GET  /osc/info                  device info with the serial number (00223344)
//   POST /osc/state                 camera state
//   POST /osc/commands/execute      camera.takePicture (answers inProgress with a command id; the
//                                   shot is done a second later with a new file URL),
//                                   camera.getImage (fileUri), camera.getLivePreview (an MJPEG
//                                   stream of generated frames, ended by the client or after 600
//                                   frames), camera.startSession / closeSession / setOptions
//   POST /osc/commands/status       the state of a running command
//   GET  /files/stand-in/<name>.JPG a taken picture: a generated 2:1 panorama
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers Open Spherical Camera HTTP requests through one dispatcher, handle, which routes on path
 * and method to the info and state replies, the command executor, the status lookup and file
 * downloads. A takePicture renders its panorama at once into FILE_DATA and records in SHOT_DONE
 * and SHOT_FILE when the shot counts as finished and which file it made. The state reply, the
 * status reply and latestFile all read those maps against the clock, so a shot shows as in
 * progress for one second and then as done with its file URL. Live preview builds its 40 frames on
 * first use and streams them as multipart JPEG parts until 600 have been sent or the client
 * disconnects.
 */
final class Camera {
    static final String SERIAL = "00223344";
    private static final long SHOT_MS = 1000;
    private static final int MAX_FRAMES = 600;
    private static final String BOUNDARY = "---osclivepreview---";
    private static final String[] COLOURS = {"#3b6ea5", "#6a8d3b", "#a5673b", "#7b3ba5", "#3ba59b"};

    private static final AtomicInteger COMMANDS = new AtomicInteger(1);
    private static final AtomicInteger FILES = new AtomicInteger(100);
    /** command id -> time the shot is done, and the file it makes */
    private static final Map<String, Long> SHOT_DONE = new ConcurrentHashMap<>();
    private static final Map<String, String> SHOT_FILE = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> FILE_DATA = new ConcurrentHashMap<>();
    private static final long STARTED = System.currentTimeMillis();
    private static volatile List<byte[]> frames;

    private Camera() {
    }

    static void handle(Exchange ex) throws IOException {
        String path = ex.rawPath;
        if (path.equals("/osc/info") && "GET".equals(ex.method)) {
            ex.json(200, Exchange.map(
                    "manufacturer", "Stand-in",
                    "model", "Stand-in 360",
                    "serialNumber", SERIAL,
                    "firmwareVersion", "1.00",
                    "supportUrl", "http://" + ex.host + "/",
                    "gps", false,
                    "gyro", true,
                    "uptime", (System.currentTimeMillis() - STARTED) / 1000,
                    "api", new String[]{"/osc/info", "/osc/state", "/osc/commands/execute", "/osc/commands/status"},
                    "endpoints", Exchange.map("httpPort", 80, "httpUpdatesPort", 80),
                    "apiLevel", new int[]{1, 2}));
            return;
        }
        if (path.equals("/osc/state") && "POST".equals(ex.method)) {
            // batteryLevel is fixed at 0.9 here, where a real camera reports its actual charge.
            ex.json(200, Exchange.map("fingerprint", "FIG_" + FILES.get(), "state", Exchange.map(
                    "batteryLevel", 0.9, "storageUri", "http://" + ex.host + "/files/stand-in/",
                    "_captureStatus", SHOT_DONE.values().stream().anyMatch(t -> t > System.currentTimeMillis())
                            ? "shooting" : "idle",
                    "_latestFileUrl", latestFile(ex))));
            return;
        }
        if (path.equals("/osc/commands/execute") && "POST".equals(ex.method)) {
            execute(ex);
            return;
        }
        if (path.equals("/osc/commands/status") && "POST".equals(ex.method)) {
            JsonObject body = object(ex);
            String id = body.has("id") ? body.get("id").getAsString() : null;
            if (id == null || !SHOT_DONE.containsKey(id)) {
                error(ex, "camera.takePicture", "invalidParameterValue", "Unknown command id " + id);
                return;
            }
            ex.json(200, shotState(ex, id));
            return;
        }
        if (path.startsWith("/files/") && ("GET".equals(ex.method) || "HEAD".equals(ex.method))) {
            byte[] data = FILE_DATA.get(path.substring(path.lastIndexOf('/') + 1));
            if (data == null) {
                ex.text(404, "text/plain", "No such file\n");
            } else {
                ex.send(200, "image/jpeg", data);
            }
            return;
        }
        ex.text(404, "text/plain", "Not found\n");
    }

    private static void execute(Exchange ex) throws IOException {
        JsonObject body = object(ex);
        String name = body.has("name") ? body.get("name").getAsString() : "";
        JsonObject parameters = body.has("parameters") && body.get("parameters").isJsonObject()
                ? body.getAsJsonObject("parameters") : new JsonObject();
        switch (name) {
            case "camera.takePicture": {
                String id = String.valueOf(COMMANDS.getAndIncrement());
                int number = FILES.getAndIncrement();
                String file = String.format("R%07d.JPG", number);
                FILE_DATA.put(file, Media.panorama(2048, COLOURS[number % COLOURS.length], "Stand-in shot " + number, -1));
                SHOT_FILE.put(id, file);
                SHOT_DONE.put(id, System.currentTimeMillis() + SHOT_MS);
                ex.json(200, shotState(ex, id));
                return;
            }
            case "camera.getImage": {
                String uri = parameters.has("fileUri") ? parameters.get("fileUri").getAsString() : "";
                byte[] data = FILE_DATA.get(uri.substring(uri.lastIndexOf('/') + 1));
                if (data == null) {
                    error(ex, name, "invalidParameterValue", "No such file " + uri);
                } else {
                    ex.send(200, "image/jpeg", data);
                }
                return;
            }
            case "camera.getLivePreview":
                livePreview(ex);
                return;
            // The session id and timeout are fixed values, and setOptions ignores the options it
            // is sent, while getOptions always reports captureMode image and clientVersion 2; a
            // real OSC camera reports the options it currently holds.
            case "camera.startSession":
                ex.json(200, Exchange.map("name", name, "state", "done",
                        "results", Exchange.map("sessionId", "SID_0001", "timeout", 180)));
                return;
            case "camera.closeSession":
            case "camera.setOptions":
                ex.json(200, Exchange.map("name", name, "state", "done"));
                return;
            case "camera.getOptions":
                ex.json(200, Exchange.map("name", name, "state", "done",
                        "results", Exchange.map("options", Exchange.map("captureMode", "image", "clientVersion", 2))));
                return;
            default:
                error(ex, name, "unknownCommand", "Command " + name + " is not supported");
        }
    }

    private static Map<String, Object> shotState(Exchange ex, String id) {
        if (System.currentTimeMillis() < SHOT_DONE.get(id)) {
            return Exchange.map("name", "camera.takePicture", "state", "inProgress", "id", id,
                    "progress", Exchange.map("completion", 0.5));
        }
        return Exchange.map("name", "camera.takePicture", "state", "done", "id", id,
                "results", Exchange.map("fileUrl", "http://" + ex.host + "/files/stand-in/" + SHOT_FILE.get(id)));
    }

    private static String latestFile(Exchange ex) {
        String latest = "";
        for (Map.Entry<String, Long> e : SHOT_DONE.entrySet()) {
            if (e.getValue() <= System.currentTimeMillis()) {
                String file = SHOT_FILE.get(e.getKey());
                if (file.compareTo(latest) > 0) {
                    latest = file;
                }
            }
        }
        return latest.isEmpty() ? "" : "http://" + ex.host + "/files/stand-in/" + latest;
    }

    private static void livePreview(Exchange ex) throws IOException {
        List<byte[]> all = frames();
        ex.http.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"");
        ex.http.sendResponseHeaders(200, 0);
        ex.status = 200;
        try (OutputStream out = ex.http.getResponseBody()) {
            for (int i = 0; i < MAX_FRAMES; i++) {
                byte[] frame = all.get(i % all.size());
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(frame);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away: the stream ends
        } finally {
            ex.http.close();
        }
    }

    private static List<byte[]> frames() {
        if (frames == null) {
            List<byte[]> made = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                made.add(Media.panorama(640, "#4a7bb0", "Live preview", i));
            }
            frames = made;
        }
        return frames;
    }

    private static JsonObject object(Exchange ex) throws IOException {
        try {
            JsonElement json = ex.json();
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static void error(Exchange ex, String name, String code, String message) throws IOException {
        ex.json(400, Exchange.map("name", name, "state", "error",
                "error", Exchange.map("code", code, "message", message)));
    }
}
