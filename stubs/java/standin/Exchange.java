// Stand-in servers (test infrastructure, not part of the app): one HTTP request as the stand-ins
// see it, with the small helpers they share (query and form fields, JSON and XML answers).
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps one HttpExchange for the handlers. The constructor fixes the upper-cased method, the Host
 * header lower-cased and without its port (an IPv6 literal keeps its brackets), and the raw path
 * and query. body reads the request once and caches it for form and json. Every reply goes through
 * send, which records the status, omits the body for HEAD or empty data while still giving HEAD
 * its Content-Length, and closes the exchange, so each exchange is answered once.
 */
final class Exchange {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final HttpExchange http;
    final String method;
    final String host;
    final String rawPath;
    final String rawQuery;
    private byte[] body;
    int status;

    Exchange(HttpExchange http) {
        this.http = http;
        this.method = http.getRequestMethod().toUpperCase(Locale.US);
        String h = http.getRequestHeaders().getFirst("Host");
        if (h == null) {
            h = "";
        }
        h = h.toLowerCase(Locale.US);
        if (h.startsWith("[")) {
            h = h.substring(0, h.indexOf(']') + 1);
        } else if (h.indexOf(':') >= 0) {
            h = h.substring(0, h.indexOf(':'));
        }
        this.host = h;
        this.rawPath = http.getRequestURI().getRawPath() == null ? "/" : http.getRequestURI().getRawPath();
        this.rawQuery = http.getRequestURI().getRawQuery();
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The path split at "/", each segment percent-decoded ("+" stays "+"); no empty segments. */
    List<String> segments() {
        List<String> out = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                out.add(decode(s, false));
            }
        }
        return out;
    }

    Map<String, String> query() {
        return fields(rawQuery);
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    Map<String, String> form() throws IOException {
        return fields(new String(body(), StandardCharsets.UTF_8));
    }

    JsonElement json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8);
        if (text.trim().isEmpty()) {
            return null;
        }
        return JsonParser.parseString(text);
    }

    byte[] body() throws IOException {
        if (body == null) {
            body = readAll(http.getRequestBody());
        }
        return body;
    }

    void send(int code, String contentType, byte[] data) throws IOException {
        status = code;
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = data == null || data.length == 0 || "HEAD".equals(method);
        if ("HEAD".equals(method) && data != null) {
            http.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        }
        http.sendResponseHeaders(code, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(data);
            }
        }
        http.close();
    }

    void json(int code, Object value) throws IOException {
        send(code, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    void text(int code, String contentType, String text) throws IOException {
        send(code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> fields(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return out;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(name, true), decode(value, true));
        }
        return out;
    }

    static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }
}
