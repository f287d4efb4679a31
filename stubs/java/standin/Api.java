// Stand-in for the media service API (https://api.mediaservice.example/, every endpoint of the
// app's data/HarService.kt) and the key refresh of https://api.listings.example/user/refreshkey
// (data/TokenRefresher.kt); test infrastructure, not part of the app. It works on Store's data.
//
// Every request must carry the signing headers of data/HarSigningInterceptor.kt: X-Token equal to
// the text of the setting core.value.0 (a system property holding URL-safe Base64, as libcore's
// stand-in hands it to the app) and X-Auth = md5 hex of URLEncoder.encode(path[?query], "utf-8")
// + the text of core.value.1 + X-Expires, with X-Expires not passed; else 403 (token) or 401.
// Calls for a user need X-UKEY, the key sign-in (GET /user, password md5) or the refresh returned,
// valid until the user's ets. Failures answer {"status":"error","code":...,"message":...}, the
// shape util/parseNetworkErrorMessage reads (model/HarError.kt).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Api {
    /** Test values of the two settings (URL-safe Base64 of "stand-in-token-7f3a9c" / "stand-in-secret-42b8e1d0"). */
    static final String[] DEFAULT_SETTINGS = {"c3RhbmQtaW4tdG9rZW4tN2YzYTlj", "c3RhbmQtaW4tc2VjcmV0LTQyYjhlMWQw"};
    private static final long SESSION_SECONDS = Long.getLong("standin.session.seconds", 86_400L);
    private static final long VIDEO_MS = Long.getLong("standin.video.ms", 3_000L);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in video processing");
        t.setDaemon(true);
        return t;
    });

    /** An answer other than 200: the status/message JSON the app parses. */
    static final class Failure extends Exception {
        final int status;
        final Map<String, Object> body;

        Failure(int status, String message) {
            super(message);
            this.status = status;
            this.body = Exchange.map("status", "error", "code", status, "message", message);
        }
    }

    private Api() {
    }

    static void handle(Exchange ex) throws IOException {
        try {
            checkSignature(ex);
            Object answer;
            synchronized (Store.LOCK) {
                answer = route(ex);
            }
            ex.json(200, answer);
        } catch (Failure f) {
            ex.json(f.status, f.body);
        }
    }

    private static Object route(Exchange ex) throws IOException, Failure {
        List<String> p = ex.segments();
        String m = ex.method;
        int n = p.size();
        if (ex.host.equals("api.listings.example")) {
            if (m.equals("POST") && p.equals(List.of("user", "refreshkey"))) {
                return refreshKey(ex.form().get("ukey"));
            }
            throw new Failure(404, "Unknown endpoint " + m + " " + ex.rawPath);
        }
        if (n == 1 && p.get(0).equals("user") && m.equals("GET")) {
            Map<String, String> q = ex.query();
            return signIn(q.get("username"), q.get("password"), q.get("usertype"));
        }
        if (n == 3 && p.get(0).equals("user") && p.get(1).equals("resetpassword") && m.equals("POST")) {
            return resetPassword(p.get(2));
        }
        Store.Session s = session(ex);
        String first = n > 0 ? p.get(0) : "";
        if (first.equals("notification")) {
            if (n == 1 && m.equals("GET")) {
                Map<String, String> q = ex.query();
                return notifications(s, intOr(q.get("start"), 0), intOr(q.get("size"), 20));
            }
            if (n == 1 && m.equals("DELETE")) {
                Store.NOTIFICATIONS.removeIf(x -> x.user.equals(s.user.username));
                return ok("All notifications were deleted");
            }
            if (n == 2) {
                Store.Notification item = notification(s, p.get(1));
                if (m.equals("POST")) {
                    if (item.readdate == null) {
                        item.readdate = System.currentTimeMillis();
                    }
                    return ok("Notification marked as read");
                }
                if (m.equals("DELETE")) {
                    Store.NOTIFICATIONS.remove(item);
                    return ok("Notification deleted");
                }
            }
        } else if (first.equals("media") && n >= 2) {
            String what = p.get(1);
            if (n == 2 && what.equals("mylistings") && m.equals("GET")) {
                List<Object> out = new ArrayList<>();
                for (Store.Listing l : Store.LISTINGS.values()) {
                    if (l.owner.equals(s.user.username)) {
                        out.add(Store.listingJson(l));
                    }
                }
                return out;
            }
            if (n == 3 && what.equals("detail") && m.equals("GET")) {
                return Store.detailsJson(listing(s, p.get(2)));
            }
            if (n == 3 && what.equals("photo") && m.equals("POST")) {
                return savePhotos(listing(s, p.get(2)), ex.json());
            }
            if (what.equals("3d")) {
                return virtualTour(ex, s, p);
            }
            if (n == 3 && what.equals("video") && m.equals("POST")) {
                return approveVideo(listing(s, p.get(2)));
            }
            if (n == 3 && what.equals("video") && m.equals("DELETE")) {
                return rejectVideo(listing(s, p.get(2)));
            }
            if (n == 4 && what.equals("processvideo") && m.equals("POST")) {
                return createVideo(listing(s, p.get(2)), ex.form().get("videos"));
            }
            if (n == 4 && what.equals("delete") && p.get(2).equals("video") && m.equals("DELETE")) {
                return deleteVideo(listing(s, p.get(3)));
            }
            if (n == 3 && what.equals("matrix_links")) {
                Store.Listing l = listing(s, p.get(2));
                if (m.equals("GET")) {
                    return Exchange.map("status", "ok", "data", Exchange.map("URLVT1", l.links[1], "URLVT2", l.links[2]));
                }
                if (m.equals("POST")) {
                    Map<String, String> form = ex.form();
                    return updateLink(l, form.get("link"), form.get("value"));
                }
                if (m.equals("DELETE")) {
                    JsonObject body = object(ex.json());
                    return deleteLink(l, string(body, "link"), string(body, "value"));
                }
            }
            if (n == 3 && what.equals("audio") && m.equals("POST")) {
                Map<String, String> form = ex.form();
                return addAudio(listing(s, p.get(2)), form.get("url"), form.get("duration"));
            }
            if (n == 3 && what.equals("audio") && m.equals("DELETE")) {
                Store.Listing l = listing(s, p.get(2));
                if (l.audio == null) {
                    throw new Failure(404, "This listing has no audio tour");
                }
                l.audio = null;
                return ok("Audio tour deleted");
            }
        } else if (first.equals("setting") && n >= 3 && p.get(1).equals("push")) {
            if (!p.get(2).equals(s.user.userid)) {
                throw new Failure(403, "You can only change your own push settings");
            }
            if (n == 4 && m.equals("POST")) {
                s.user.pushTokens.add(p.get(3));
                return ok("Push token saved");
            }
            if (n == 3 && m.equals("DELETE")) {
                s.user.pushTokens.clear();
                return ok("Push tokens removed");
            }
        } else if (first.equals("editlink") && n == 2 && m.equals("GET")) {
            if (!p.get(1).equals(s.user.memberNumber)) {
                throw new Failure(403, "You can only edit your own listings");
            }
            return Exchange.map("status", "ok", "url", Store.WEB_HOST + "member/" + s.user.memberNumber + "/edit");
        }
        throw new Failure(404, "Unknown endpoint " + m + " " + ex.rawPath);
    }

    // ---------------------------------------------------------------- signing and sessions

    static String setting(int index) {
        String value = System.getProperty("core.value." + index, DEFAULT_SETTINGS[index]);
        return new String(Base64.getUrlDecoder().decode(value.trim()), StandardCharsets.UTF_8);
    }

    private static void checkSignature(Exchange ex) throws Failure {
        String token = ex.header("X-Token");
        if (token == null || !token.equals(setting(0))) {
            throw new Failure(403, "Invalid application token");
        }
        String expires = ex.header("X-Expires");
        String auth = ex.header("X-Auth");
        long until;
        try {
            until = Long.parseLong(expires);
        } catch (NumberFormatException e) {
            throw new Failure(401, "Missing request signature");
        }
        if (until < System.currentTimeMillis() / 1000) {
            throw new Failure(401, "The request signature has expired");
        }
        String url = ex.rawQuery == null ? ex.rawPath : ex.rawPath + "?" + okHttpQuery(ex.rawQuery);
        String expected;
        try {
            expected = Storage.md5Hex((URLEncoder.encode(url, "utf-8") + setting(1) + expires).getBytes(StandardCharsets.UTF_8));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (!expected.equalsIgnoreCase(auth)) {
            throw new Failure(401, "Invalid request signature");
        }
    }

    /** The query as OkHttp's HttpUrl.query() gives it (what the app signs): decoded, "+" as space. */
    static String okHttpQuery(String raw) {
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (pos <= raw.length()) {
            int amp = raw.indexOf('&', pos);
            if (amp < 0) {
                amp = raw.length();
            }
            int eq = raw.indexOf('=', pos);
            if (pos > 0) {
                out.append('&');
            }
            if (eq < 0 || eq > amp) {
                out.append(percentDecode(raw.substring(pos, amp)));
            } else {
                out.append(percentDecode(raw.substring(pos, eq))).append('=')
                        .append(percentDecode(raw.substring(eq + 1, amp)));
            }
            pos = amp + 1;
        }
        return out.toString();
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (b == '%' && i + 2 < bytes.length && hex(bytes[i + 1]) >= 0 && hex(bytes[i + 2]) >= 0) {
                out.write(hex(bytes[i + 1]) * 16 + hex(bytes[i + 2]));
                i += 2;
            } else if (b == '+') {
                out.write(' ');
            } else {
                out.write(b);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte b) {
        return Character.digit((char) b, 16);
    }

    private static Store.Session session(Exchange ex) throws Failure {
        String key = ex.header("X-UKEY");
        Store.Session s = key == null ? null : Store.SESSIONS.get(key);
        if (s == null) {
            throw new Failure(401, "Please sign in");
        }
        if (s.ets < System.currentTimeMillis() / 1000) {
            throw new Failure(401, "Your session has expired, please sign in again");
        }
        return s;
    }

    private static Store.Session newSession(Store.User u) {
        Store.Session s = new Store.Session();
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        StringBuilder sb = new StringBuilder();
        for (byte b : key) {
            sb.append(String.format("%02x", b));
        }
        s.key = sb.toString();
        s.user = u;
        s.ets = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        Store.SESSIONS.put(s.key, s);
        return s;
    }

    // ---------------------------------------------------------------- users

    private static Object signIn(String username, String password, String usertype) throws Failure {
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new Failure(400, "Enter your user name and password");
        }
        Store.User u = Store.USERS.get(username.trim().toLowerCase(Locale.US));
        if (u == null || !Storage.md5Hex(u.password.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(password)) {
            throw new Failure(401, "The user name or password is incorrect");
        }
        if (!"realtor".equals(usertype)) {
            throw new Failure(401, "This app is for real estate professionals only");
        }
        return Store.userJson(u, newSession(u));
    }

    private static Object refreshKey(String key) throws Failure {
        Store.Session old = key == null ? null : Store.SESSIONS.remove(key);
        if (old == null) {
            throw new Failure(400, "Invalid user key");
        }
        return Store.userJson(old.user, newSession(old.user));
    }

    private static Object resetPassword(String username) {
        Store.User u = Store.USERS.get(username.trim().toLowerCase(Locale.US));
        if (u == null) { // the app reads a non-ok status from a 200 answer here
            return Exchange.map("status", "error", "message", "No account was found for " + username);
        }
        return ok("We sent password reset instructions to the email address of " + u.username);
    }

    // ---------------------------------------------------------------- notifications

    private static Object notifications(Store.Session s, int start, int size) {
        List<Store.Notification> mine = new ArrayList<>();
        for (Store.Notification x : Store.NOTIFICATIONS) {
            if (x.user.equals(s.user.username)) {
                mine.add(x);
            }
        }
        mine.sort((a, b) -> Long.compare(b.datetime, a.datetime));
        start = Math.max(0, Math.min(start, mine.size()));
        size = size <= 0 ? 20 : size;
        int end = Math.min(mine.size(), start + size);
        List<Object> results = new ArrayList<>();
        for (Store.Notification x : mine.subList(start, end)) {
            results.add(Store.notificationJson(x));
        }
        return Exchange.map("status", "ok", "total", mine.size(), "start", start, "end", end,
                "per_page", size, "results", results);
    }

    private static Store.Notification notification(Store.Session s, String id) throws Failure {
        for (Store.Notification x : Store.NOTIFICATIONS) {
            if (String.valueOf(x.id).equals(id) && x.user.equals(s.user.username)) {
                return x;
            }
        }
        throw new Failure(404, "Notification " + id + " was not found");
    }

    // ---------------------------------------------------------------- listings and photos

    private static Store.Listing listing(Store.Session s, String mls) throws Failure {
        Store.Listing l = Store.LISTINGS.get(mls);
        if (l == null || !l.owner.equals(s.user.username)) {
            throw new Failure(404, "Listing " + mls + " was not found");
        }
        return l;
    }

    private static Object savePhotos(Store.Listing l, JsonElement body) throws Failure {
        if (!l.photosEditable) {
            throw new Failure(403, "The photos of this listing cannot be changed");
        }
        JsonElement data = object(body).get("data");
        if (data == null || !data.isJsonArray()) {
            throw new Failure(400, "No photo changes were sent");
        }
        List<Store.Photo> photos = new ArrayList<>();
        for (Store.Photo p : l.photos) { // changed on copies: a refused change leaves the listing as it was
            Store.Photo copy = new Store.Photo();
            copy.mid = p.mid;
            copy.url = p.url;
            copy.description = p.description;
            copy.order = p.order;
            photos.add(copy);
        }
        int count = 0;
        for (JsonElement e : data.getAsJsonArray()) {
            JsonObject change = object(e);
            String action = string(change, "action");
            if ("add".equals(action)) {
                String url = string(change, "url");
                String key = Storage.keyOfUrl(url);
                if (key == null || !key.startsWith("matrix_media_upload/" + l.mls + "/")
                        || !Storage.exists(Storage.CONTENT_BUCKET, key)) {
                    throw new Failure(400, "The photo file " + url + " was not uploaded");
                }
                Store.Photo photo = new Store.Photo();
                photo.mid = Store.newId();
                photo.url = Store.PHOTO_HOST + key;
                photo.description = orEmpty(string(change, "description"));
                photo.order = intOr(string(change, "order"), photos.size());
                photos.add(photo);
            } else if ("update".equals(action)) {
                Store.Photo photo = photo(photos, string(change, "mid"));
                photo.description = orEmpty(string(change, "description"));
                photo.order = intOr(string(change, "order"), photo.order);
            } else if ("delete".equals(action)) {
                photos.remove(photo(photos, string(change, "mid")));
            } else {
                throw new Failure(400, "Unknown photo action " + action);
            }
            count++;
        }
        photos.sort((a, b) -> Integer.compare(a.order, b.order));
        for (int i = 0; i < photos.size(); i++) {
            photos.get(i).order = i;
        }
        l.photos.clear();
        l.photos.addAll(photos);
        Store.notify(l, "photo_status", "Photos updated",
                "Your photo changes for " + l.address + " are live.");
        return Exchange.map("status", "ok", "id", (int) Store.newId(),
                "matrix_result", Exchange.map("success", true, "message", count + " photo change(s) applied"));
    }

    private static Store.Photo photo(List<Store.Photo> photos, String mid) throws Failure {
        for (Store.Photo p : photos) {
            if (String.valueOf(p.mid).equals(mid)) {
                return p;
            }
        }
        throw new Failure(400, "Photo " + mid + " is not part of this listing");
    }

    // ---------------------------------------------------------------- video

    private static Object createVideo(Store.Listing l, String videos) throws Failure {
        l.tourRequests++; // every tour request that reaches the service, refused or not
        if (!l.videoEditable) {
            throw new Failure(403, "The video of this listing cannot be changed");
        }
        JsonElement parsed;
        try {
            parsed = com.google.gson.JsonParser.parseString(videos == null ? "" : videos);
        } catch (RuntimeException e) {
            throw new Failure(400, "The clip list is not valid");
        }
        if (!parsed.isJsonArray() || parsed.getAsJsonArray().size() == 0) {
            throw new Failure(400, "Add at least one clip");
        }
        String prefix = "videos/listings/" + l.mls + "/";
        List<Store.Clip> clips = new ArrayList<>();
        for (JsonElement e : parsed.getAsJsonArray()) {
            JsonObject c = object(e);
            Store.Clip clip = new Store.Clip();
            clip.id = Store.newId();
            clip.duration = (int) Math.round(number(string(c, "duration")));
            clip.order = intOr(string(c, "order"), clips.size() + 1);
            clip.file = clipUrl(l, prefix, string(c, "file"));
            clip.thumbnail = clipUrl(l, prefix, string(c, "thumbnail"));
            clips.add(clip);
        }
        clips.sort((a, b) -> Integer.compare(a.order, b.order));
        l.clips.clear();
        l.clips.addAll(clips);
        l.videoStatus = "processing";
        l.previewUrl = null;
        l.screenshotUrl = null;
        int job = ++l.videoJob;
        TIMER.schedule(() -> {
            synchronized (Store.LOCK) {
                if (Store.LISTINGS.get(l.mls) == l && l.videoJob == job && "processing".equals(l.videoStatus)) {
                    l.videoStatus = "pending approval";
                    l.previewUrl = l.clips.get(0).file;
                    l.screenshotUrl = l.clips.get(0).thumbnail;
                    Store.notify(l, "video_status", "Video ready for review",
                            "The video for " + l.address + " is ready for your approval.");
                }
            }
        }, VIDEO_MS, TimeUnit.MILLISECONDS);
        return ok("The video is being created");
    }

    private static String clipUrl(Store.Listing l, String prefix, String name) throws Failure {
        if (name == null || name.isEmpty()) {
            throw new Failure(400, "A clip has no file");
        }
        String file = name.substring(name.lastIndexOf('/') + 1);
        String url = Store.VIDEO_HOST + prefix + file;
        if (Storage.exists(Storage.CONTENT_BUCKET, prefix + file)) {
            return url;
        }
        for (Store.Clip c : l.clips) {
            if (url.equals(c.file) || url.equals(c.thumbnail)) {
                return url;
            }
        }
        throw new Failure(400, "The clip file " + file + " was not uploaded");
    }

    private static Object approveVideo(Store.Listing l) throws Failure {
        if (!"pending approval".equals(l.videoStatus)) {
            throw new Failure(400, "There is no video waiting for approval");
        }
        Store.Video v = new Store.Video();
        v.url = l.previewUrl;
        v.screenshot = l.screenshotUrl;
        v.source = "app";
        v.created = System.currentTimeMillis();
        l.video = v;
        l.videoStatus = "approved";
        return ok("The video was approved");
    }

    private static Object rejectVideo(Store.Listing l) throws Failure {
        if (!"pending approval".equals(l.videoStatus)) {
            throw new Failure(400, "There is no video waiting for approval");
        }
        l.clips.clear();
        l.previewUrl = null;
        l.screenshotUrl = null;
        l.videoStatus = "draft";
        return ok("The video was rejected");
    }

    private static Object deleteVideo(Store.Listing l) throws Failure {
        if (!l.videoEditable) {
            throw new Failure(403, "The video of this listing cannot be changed");
        }
        l.videoJob++;
        l.video = null;
        l.clips.clear();
        l.previewUrl = null;
        l.screenshotUrl = null;
        l.videoStatus = "not created";
        return ok("The video was deleted");
    }

    // ---------------------------------------------------------------- audio and links

    private static Object addAudio(Store.Listing l, String url, String duration) throws Failure {
        if (!l.audioEditable) {
            throw new Failure(403, "The audio tour of this listing cannot be changed");
        }
        String key = Storage.keyOfUrl(url);
        if (key == null || !Storage.exists(Storage.CONTENT_BUCKET, key)) {
            throw new Failure(400, "The audio file " + url + " was not uploaded");
        }
        Store.Audio a = new Store.Audio();
        a.url = url;
        a.duration = String.valueOf((float) number(duration));
        a.source = "app";
        a.created = System.currentTimeMillis();
        l.audio = a;
        return ok("Audio tour saved");
    }

    private static Object updateLink(Store.Listing l, String link, String value) throws Failure {
        int index = linkIndex(link);
        if (value == null || !value.trim().matches("(?i)https?://[^\\s/]+\\.[^\\s]+")) {
            throw new Failure(400, "Enter a valid link starting with http:// or https://");
        }
        l.links[index] = value.trim();
        return ok("The link was saved");
    }

    private static Object deleteLink(Store.Listing l, String link, String value) throws Failure {
        int index = linkIndex(link);
        if (l.links[index] == null) {
            throw new Failure(404, "There is no link " + link);
        }
        if (value != null && !value.isEmpty() && !value.equals(l.links[index])) {
            throw new Failure(400, "The link " + link + " has changed, reload and try again");
        }
        l.links[index] = null;
        return ok("The link was deleted");
    }

    private static int linkIndex(String link) throws Failure {
        if ("URLVT1".equals(link)) {
            return 1;
        }
        if ("URLVT2".equals(link)) {
            return 2;
        }
        throw new Failure(400, "Unknown link " + link);
    }

    // ---------------------------------------------------------------- virtual tours

    private static Object virtualTour(Exchange ex, Store.Session s, List<String> p) throws IOException, Failure {
        String m = ex.method;
        int n = p.size();
        if (n == 3 && p.get(2).equals("roomlist") && m.equals("GET")) {
            return Exchange.map("status", "ok", "data", Store.ROOM_NAMES);
        }
        if (n == 2 && m.equals("POST")) {
            return createTour(s, object(ex.json()));
        }
        if (n < 3) {
            throw new Failure(404, "Unknown endpoint " + m + " " + ex.rawPath);
        }
        Store.Listing l = tourListing(s, p.get(2));
        Store.Tour t = l.tour;
        if (n == 3 && m.equals("DELETE")) {
            l.tour = null;
            for (int i = 1; i <= 2; i++) { // the tour's page is gone, and so is the link to it
                if ((Store.WEB_HOST + "3d/M" + l.uid).equals(l.links[i])) {
                    l.links[i] = null;
                }
            }
            Storage.deletePrefix(Storage.PICTURES_BUCKET, "vt360/" + t.id + "/");
            return ok("The virtual tour was deleted");
        }
        if (n == 4 && p.get(3).equals("tourid") && m.equals("GET")) {
            return Exchange.map("photos", Store.floorsJson(t));
        }
        if (n == 4 && p.get(3).equals("photos") && m.equals("POST")) {
            return saveTourPhotos(t, object(ex.json()));
        }
        if (n == 4 && m.equals("PUT")) {
            if (!l.mls.equals(p.get(3))) {
                throw new Failure(400, "Virtual tour " + t.id + " does not belong to listing " + p.get(3));
            }
            if (t.photos.isEmpty()) {
                throw new Failure(400, "Add at least one photo before publishing");
            }
            t.status = "1";
            t.modified = System.currentTimeMillis();
            String url = Store.WEB_HOST + "3d/M" + l.uid;
            if (!url.equals(l.links[1]) && !url.equals(l.links[2])) { // the tour goes into a free link
                l.links[l.links[1] == null || l.links[1].isEmpty() ? 1 : 2] = url;
            }
            return Exchange.map("status", "ok", "url", url);
        }
        throw new Failure(404, "Unknown endpoint " + m + " " + ex.rawPath);
    }

    private static Store.Listing tourListing(Store.Session s, String id) throws Failure {
        for (Store.Listing l : Store.LISTINGS.values()) {
            if (l.tour != null && String.valueOf(l.tour.id).equals(id) && l.owner.equals(s.user.username)) {
                return l;
            }
        }
        throw new Failure(404, "Virtual tour " + id + " was not found");
    }

    private static Object createTour(Store.Session s, JsonObject body) throws Failure {
        String uid = string(body, "uid");
        Store.Listing l = null;
        for (Store.Listing x : Store.LISTINGS.values()) {
            if (x.uid.equals(uid) && x.owner.equals(s.user.username)) {
                l = x;
            }
        }
        if (l == null) {
            throw new Failure(404, "Listing " + uid + " was not found");
        }
        if (l.tour != null) { // the app reads the existing tour's id from this error body
            Failure f = new Failure(409, "This listing already has a virtual tour");
            f.body.put("id", l.tour.id);
            throw f;
        }
        Store.Tour t = new Store.Tour();
        t.id = Store.newId();
        t.status = "0";
        t.modified = System.currentTimeMillis();
        l.tour = t;
        return Exchange.map("status", "ok", "id", t.id);
    }

    private static Object saveTourPhotos(Store.Tour t, JsonObject body) throws Failure {
        String prefix = "vt360/" + t.id + "/";
        List<Store.TourPhoto> photos = new ArrayList<>();
        for (Store.TourPhoto p : t.photos) { // changed on copies: a refused change leaves the tour as it was
            Store.TourPhoto copy = new Store.TourPhoto();
            copy.id = p.id;
            copy.name = p.name;
            copy.description = p.description;
            copy.file = p.file;
            copy.thumb = p.thumb;
            copy.floor = p.floor;
            copy.order = p.order;
            copy.yaw = p.yaw;
            copy.pitch = p.pitch;
            photos.add(copy);
        }
        JsonElement deleted = body.get("delete_photos");
        if (deleted != null && deleted.isJsonArray()) {
            for (JsonElement id : deleted.getAsJsonArray()) {
                Store.TourPhoto photo = tourPhoto(photos, id.getAsString());
                photos.remove(photo);
            }
        }
        JsonElement changes = body.get("photos");
        for (JsonElement e : changes != null && changes.isJsonArray() ? changes.getAsJsonArray() : new JsonArray()) {
            JsonObject c = object(e);
            String action = string(c, "action");
            Store.TourPhoto photo;
            if ("add".equals(action)) {
                photo = new Store.TourPhoto();
                photo.id = Store.newId();
                photos.add(photo);
            } else if ("update".equals(action)) {
                photo = tourPhoto(photos, string(c, "id"));
            } else {
                throw new Failure(400, "Unknown photo action " + action);
            }
            photo.name = orEmpty(string(c, "name"));
            photo.description = orEmpty(string(c, "description"));
            String digits = orEmpty(string(c, "category")).replaceAll("\\D", "");
            photo.floor = digits.isEmpty() ? 1 : Integer.parseInt(digits);
            photo.order = intOr(string(c, "order"), photos.size());
            JsonElement coordinates = c.get("initial_cordinate");
            if (coordinates != null && coordinates.isJsonArray() && coordinates.getAsJsonArray().size() >= 2) {
                photo.yaw = coordinates.getAsJsonArray().get(0).getAsFloat();
                photo.pitch = coordinates.getAsJsonArray().get(1).getAsFloat();
            }
            photo.file = string(c, "photo_file");
            photo.thumb = string(c, "photo_thumb");
            for (String file : new String[]{photo.file, photo.thumb}) {
                if (file == null || !Storage.exists(Storage.PICTURES_BUCKET, prefix + file)) {
                    throw new Failure(400, "The photo file " + file + " was not uploaded");
                }
            }
        }
        List<String> kept = new ArrayList<>();
        for (Store.TourPhoto p : photos) {
            kept.add(p.file);
            kept.add(p.thumb);
        }
        for (Store.TourPhoto old : t.photos) {
            for (String file : new String[]{old.file, old.thumb}) {
                if (!kept.contains(file)) {
                    Storage.delete(Storage.PICTURES_BUCKET, prefix + file);
                }
            }
        }
        t.photos.clear();
        t.photos.addAll(photos);
        t.modified = System.currentTimeMillis();
        return ok("The virtual tour was saved");
    }

    private static Store.TourPhoto tourPhoto(List<Store.TourPhoto> photos, String id) throws Failure {
        for (Store.TourPhoto p : photos) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        throw new Failure(400, "Photo " + id + " is not part of this virtual tour");
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> ok(String message) {
        return Exchange.map("status", "ok", "message", message);
    }

    private static JsonObject object(JsonElement e) {
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static int intOr(String s, int fallback) {
        try {
            return s == null || s.isEmpty() ? fallback : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static double number(String s) throws Failure {
        try {
            return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new Failure(400, "Not a number: " + s);
        }
    }
}
