// Stand-in for the media service's data (test infrastructure, not part of the app): users and
// their sign-in sessions, listings with photos, video clips and status, audio, virtual tours,
// virtual-tour links, notifications and push tokens, all in memory. It is seeded from
// stubs/data/seed.json (or the file named by -Dstandin.seed); seeded pictures, panoramas and audio
// are generated and put in the storage stand-in's buckets. Api.java changes it as the app calls.
//
// Tests: Store.reset() puts the seed back (all changes, sessions and uploaded files are dropped).
// The servers run in the surefire JVM outside Robolectric's sandbox, so call it through the system
// class loader, not a sandbox copy of the class:
//   ClassLoader.getSystemClassLoader().loadClass("standin.Store").getMethod("reset").invoke(null);
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Store {
    static final Object LOCK = new Object();
    static final String PHOTO_HOST = "https://content.listings.example/";
    static final String VIDEO_HOST = "https://content.listingmedia.example/";
    static final String MEDIA_HOST = "https://media-cdn.example/";
    static final String WEB_HOST = "https://www.listings.example/";

    static final class User {
        String userid, username, password, memberNumber, agentkey, screenname, firstname, lastname;
        String officeid, officeNumber, officename, mlsPremium, photo, photoLarge;
        List<String> acl = new ArrayList<>();
        Set<String> pushTokens = new LinkedHashSet<>();
    }

    static final class Session {
        String key;
        User user;
        long ets;
    }

    static final class Photo {
        long mid;
        String url, description;
        int order;
    }

    static final class Clip {
        long id;
        int duration, order;
        String file, thumbnail;
    }

    static final class Audio {
        String url, duration, source;
        long created;
    }

    static final class Video {
        String url, screenshot, source;
        long created;
    }

    static final class TourPhoto {
        long id;
        String name, description, file, thumb;
        int floor, order;
        float yaw, pitch;
    }

    static final class Tour {
        long id;
        String status;
        long modified;
        boolean hasPhotoConnection;
        List<TourPhoto> photos = new ArrayList<>();
    }

    static final class Listing {
        String owner, mls, uid, listingId, officeListId, agentListId, address, city, state, zip;
        String price, floors, statusShort, videoStatus, videoMaxDuration;
        boolean photosEditable, videoEditable, audioEditable;
        List<Photo> photos = new ArrayList<>();
        List<Clip> clips = new ArrayList<>();
        Video video;
        String previewUrl, screenshotUrl;
        Audio audio;
        Tour tour;
        String[] links = new String[3];
        int videoJob, tourRequests;
    }

    static final class Notification {
        int id;
        String user, type, title, message, mlsnum, photo;
        long datetime;
        Long readdate;
    }

    static final Map<String, User> USERS = new LinkedHashMap<>();
    static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
    static final Map<String, Listing> LISTINGS = new LinkedHashMap<>();
    static final List<Notification> NOTIFICATIONS = new ArrayList<>();
    static final List<String> ROOM_NAMES = new ArrayList<>();
    static long nextId = 1_000_000;

    private Store() {
    }

    /** Puts the seed back: every change, session and uploaded file is dropped. */
    public static void reset() {
        synchronized (LOCK) {
            USERS.clear();
            SESSIONS.clear();
            LISTINGS.clear();
            NOTIFICATIONS.clear();
            ROOM_NAMES.clear();
            nextId = 1_000_000;
            Storage.clear();
            load(seedFile());
        }
    }

    static Path seedFile() {
        String name = System.getProperty("standin.seed");
        if (name != null) {
            return Paths.get(name);
        }
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs/data/seed.json");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("stubs/data/seed.json not found (set -Dstandin.seed)");
    }

    private static void load(Path file) {
        JsonObject seed;
        try {
            seed = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("room_names")) {
            ROOM_NAMES.add(e.getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.userid = str(o, "userid");
            u.username = str(o, "username");
            u.password = str(o, "password");
            u.memberNumber = str(o, "member_number");
            u.agentkey = str(o, "agentkey");
            u.screenname = str(o, "screenname");
            u.firstname = str(o, "firstname");
            u.lastname = str(o, "lastname");
            u.officeid = str(o, "officeid");
            u.officeNumber = str(o, "office_number");
            u.officename = str(o, "officename");
            u.mlsPremium = str(o, "mls_premium");
            for (JsonElement a : o.getAsJsonArray("acl")) {
                u.acl.add(a.getAsString());
            }
            String colour = str(o, "colour");
            String initials = u.firstname.substring(0, 1) + u.lastname.substring(0, 1);
            String small = "users/" + u.userid + ".jpg";
            String large = "users/" + u.userid + "_large.jpg";
            Storage.putGenerated(Storage.CONTENT_BUCKET, small, () -> Media.picture(96, 96, colour, initials));
            Storage.putGenerated(Storage.CONTENT_BUCKET, large, () -> Media.picture(400, 400, colour, initials));
            u.photo = MEDIA_HOST + small;
            u.photoLarge = MEDIA_HOST + large;
            USERS.put(u.username.toLowerCase(java.util.Locale.US), u);
        }
        for (JsonElement e : seed.getAsJsonArray("listings")) {
            JsonObject o = e.getAsJsonObject();
            Listing l = new Listing();
            l.owner = str(o, "owner");
            l.mls = str(o, "mlsnum");
            l.uid = str(o, "uid");
            l.listingId = str(o, "listing_id");
            l.officeListId = str(o, "office_list_id");
            l.agentListId = str(o, "agent_list_id");
            l.address = str(o, "fullstreetaddress");
            l.city = str(o, "city");
            l.state = str(o, "state");
            l.zip = str(o, "zip");
            l.price = str(o, "listprice");
            l.floors = str(o, "floors");
            l.statusShort = str(o, "status_short");
            l.photosEditable = o.get("photos_editable").getAsBoolean();
            l.videoEditable = o.get("video_editable").getAsBoolean();
            l.audioEditable = o.get("audio_editable").getAsBoolean();
            l.videoStatus = str(o, "create_video_status");
            l.videoMaxDuration = str(o, "video_max_duration");
            int n = 0;
            for (JsonElement pe : array(o, "photos")) {
                JsonObject p = pe.getAsJsonObject();
                Photo photo = new Photo();
                photo.mid = p.get("mid").getAsLong();
                photo.description = str(p, "description");
                photo.order = n++;
                String key = "matrix_media_upload/" + l.mls + "/seed_" + photo.mid + ".jpg";
                String colour = str(p, "colour");
                String label = l.address + " #" + n;
                Storage.putGenerated(Storage.CONTENT_BUCKET, key, () -> Media.picture(800, 600, colour, label));
                photo.url = PHOTO_HOST + key;
                l.photos.add(photo);
            }
            for (JsonElement ce : array(o, "clips")) {
                JsonObject c = ce.getAsJsonObject();
                Clip clip = new Clip();
                clip.id = c.get("id").getAsLong();
                clip.duration = c.get("duration").getAsInt();
                clip.order = c.get("order").getAsInt();
                String prefix = "videos/listings/" + l.mls + "/seed_" + clip.id;
                String colour = str(c, "colour");
                String label = "Clip " + clip.order;
                Storage.putGenerated(Storage.CONTENT_BUCKET, prefix + ".jpg", () -> Media.picture(320, 180, colour, label));
                clip.file = VIDEO_HOST + prefix + ".mp4";
                clip.thumbnail = VIDEO_HOST + prefix + ".jpg";
                l.clips.add(clip);
            }
            if (o.has("video")) {
                JsonObject v = o.getAsJsonObject("video");
                String prefix = "videos/listings/" + l.mls + "/";
                String shot = prefix + "screenshot_" + l.mls + ".jpg";
                String colour = str(v, "colour");
                Storage.putGenerated(Storage.CONTENT_BUCKET, shot, () -> Media.picture(640, 360, colour, l.address));
                l.video = new Video();
                l.video.url = VIDEO_HOST + prefix + str(v, "file");
                l.video.screenshot = VIDEO_HOST + shot;
                l.video.source = str(v, "source");
                l.video.created = now - v.get("days_ago").getAsLong() * 86_400_000L;
            }
            if (o.has("preview") && !l.clips.isEmpty()) {
                JsonObject v = o.getAsJsonObject("preview");
                String shot = "videos/listings/" + l.mls + "/preview_" + l.mls + ".jpg";
                String colour = str(v, "colour");
                Storage.putGenerated(Storage.CONTENT_BUCKET, shot, () -> Media.picture(640, 360, colour, "Preview"));
                l.previewUrl = l.clips.get(0).file;
                l.screenshotUrl = VIDEO_HOST + shot;
            }
            if (o.has("audio")) {
                JsonObject a = o.getAsJsonObject("audio");
                String key = "mediauploads/" + l.mls + "_seed.wav";
                double seconds = a.get("seconds").getAsDouble();
                Storage.putGenerated(Storage.CONTENT_BUCKET, key, () -> Media.tone(seconds, 440));
                l.audio = new Audio();
                l.audio.url = MEDIA_HOST + key;
                l.audio.duration = String.valueOf((float) seconds);
                l.audio.source = str(a, "source");
                l.audio.created = now - a.get("days_ago").getAsLong() * 86_400_000L;
            }
            if (o.has("virtual_tour")) {
                JsonObject t = o.getAsJsonObject("virtual_tour");
                Tour tour = new Tour();
                tour.id = t.get("TourID").getAsLong();
                tour.status = str(t, "Status");
                tour.hasPhotoConnection = "1".equals(str(t, "has_photo_connection"));
                tour.modified = now - t.get("days_ago").getAsLong() * 86_400_000L;
                for (Map.Entry<String, JsonElement> floor : t.getAsJsonObject("floors").entrySet()) {
                    for (JsonElement pe : floor.getValue().getAsJsonArray()) {
                        JsonObject p = pe.getAsJsonObject();
                        TourPhoto photo = new TourPhoto();
                        photo.id = p.get("id").getAsLong();
                        photo.name = str(p, "name");
                        photo.description = str(p, "description");
                        photo.floor = Integer.parseInt(floor.getKey());
                        photo.order = p.get("order").getAsInt();
                        photo.yaw = p.get("yaw").getAsFloat();
                        photo.pitch = p.get("pitch").getAsFloat();
                        photo.file = "seed_" + photo.id + ".jpg";
                        photo.thumb = "seed_" + photo.id + "_thumb.jpg";
                        String colour = str(p, "colour");
                        String prefix = "vt360/" + tour.id + "/";
                        Storage.putGenerated(Storage.PICTURES_BUCKET, prefix + photo.file,
                                () -> Media.panorama(2048, colour, photo.name, -1));
                        Storage.putGenerated(Storage.PICTURES_BUCKET, prefix + photo.thumb,
                                () -> Media.picture(320, 160, colour, photo.name));
                        tour.photos.add(photo);
                    }
                }
                l.tour = tour;
            }
            if (o.has("links")) {
                JsonObject links = o.getAsJsonObject("links");
                l.links[1] = str(links, "URLVT1");
                l.links[2] = str(links, "URLVT2");
            }
            LISTINGS.put(l.mls, l);
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject o = e.getAsJsonObject();
            Notification n = new Notification();
            n.id = o.get("id").getAsInt();
            n.user = str(o, "user");
            n.type = str(o, "type");
            n.title = str(o, "title");
            n.message = str(o, "message");
            n.mlsnum = str(o, "mlsnum");
            n.datetime = now - o.get("minutes_ago").getAsLong() * 60_000L;
            n.readdate = o.get("read").getAsBoolean() ? n.datetime + 60_000L : null;
            Listing l = LISTINGS.get(n.mlsnum);
            n.photo = l != null && !l.photos.isEmpty() ? l.photos.get(0).url : null;
            NOTIFICATIONS.add(n);
        }
    }

    static long newId() {
        return ++nextId;
    }

    static void notify(Listing l, String type, String title, String message) {
        Notification n = new Notification();
        n.id = (int) newId();
        n.user = l.owner;
        n.type = type;
        n.title = title;
        n.message = message;
        n.mlsnum = l.mls;
        n.datetime = System.currentTimeMillis();
        n.photo = l.photos.isEmpty() ? null : l.photos.get(0).url;
        NOTIFICATIONS.add(0, n);
    }

    // ---------------------------------------------------------------- JSON views (app's shapes)

    static Map<String, Object> userJson(User u, Session s) {
        return Exchange.map(
                "userid", u.userid, "username", u.username, "agentkey", u.agentkey,
                "member_number", u.memberNumber, "screenname", u.screenname,
                "firstname", u.firstname, "lastname", u.lastname,
                "photo", u.photo, "photo_large", u.photoLarge,
                "officeid", u.officeid, "office_number", u.officeNumber, "officename", u.officename,
                "mls_premium", u.mlsPremium, "acl", u.acl,
                "ukey", s.key, "ets", String.valueOf(s.ets));
    }

    static Map<String, Object> listingJson(Listing l) {
        return Exchange.map(
                "mlsnum", l.mls, "fullstreetaddress", l.address, "city", l.city, "state", l.state,
                "zip", l.zip, "photoprimary", primaryPhoto(l), "photos_count", String.valueOf(l.photos.size()),
                "status_short", l.statusShort, "create_video_status", l.videoStatus,
                "current_video_url", l.video == null ? "" : l.video.url);
    }

    static Map<String, Object> detailsJson(Listing l) {
        List<Object> photos = new ArrayList<>();
        for (Photo p : l.photos) {
            photos.add(Exchange.map("mid", p.mid, "url", p.url, "description", p.description, "order", p.order));
        }
        List<Object> clips = new ArrayList<>();
        for (Clip c : l.clips) {
            clips.add(Exchange.map("id", c.id, "duration", c.duration, "order", c.order,
                    "file", c.file, "thumbnail", c.thumbnail));
        }
        Object media = new ArrayList<>(); // the service sends [] when a listing has no media
        if (l.video != null || l.audio != null) {
            media = Exchange.map(
                    "video", l.video == null ? null : Exchange.map("url", l.video.url, "screenshot", l.video.screenshot,
                            "source", l.video.source, "created", String.valueOf(l.video.created)),
                    "audio", l.audio == null ? null : Exchange.map("url", l.audio.url, "duration", l.audio.duration,
                            "source", l.audio.source, "created", String.valueOf(l.audio.created)));
        }
        return Exchange.map(
                "listing", Exchange.map(
                        "uid", l.uid, "listing_id", l.listingId, "office_list_id", l.officeListId,
                        "agent_list_id", l.agentListId, "mlsnum", l.mls, "fullstreetaddress", l.address,
                        "city", l.city, "state", l.state, "zip", l.zip, "listprice", l.price,
                        "photoprimary", primaryPhoto(l), "preview_url", WEB_HOST + "listing/" + l.mls,
                        "floors", l.floors, "status_short", l.statusShort,
                        "photos_editable", l.photosEditable, "video_editable", l.videoEditable,
                        "audio_editable", l.audioEditable),
                "media", media,
                "photos", photos,
                "clips", clips,
                "create_video_status", l.videoStatus,
                "photos_pending", false,
                "preview_url", l.previewUrl,
                "streaming_url", streamingUrl(l),
                "screenshot_url", l.screenshotUrl,
                "video_max_duration", l.videoMaxDuration,
                "virtual_tour", l.tour == null ? null : tourJson(l.tour));
    }

    static Map<String, Object> tourJson(Tour t) {
        return Exchange.map(
                "TourID", t.id, "Status", t.status,
                "ModifyDTt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t.modified)),
                "photos", floorsJson(t),
                "has_photo_connection", t.hasPhotoConnection ? "1" : "0");
    }

    static Map<String, Object> floorsJson(Tour t) {
        Map<Integer, List<Object>> floors = new TreeMap<>();
        List<TourPhoto> sorted = new ArrayList<>(t.photos);
        sorted.sort((a, b) -> Integer.compare(a.order, b.order));
        for (TourPhoto p : sorted) {
            floors.computeIfAbsent(p.floor, k -> new ArrayList<>()).add(Exchange.map(
                    "id", p.id, "name", p.name, "description", p.description, "category", "Floor " + p.floor,
                    "initial_cordinate", new float[]{p.yaw, p.pitch}, "order", p.order,
                    "photo_url", MEDIA_HOST + "vt360/" + t.id + "/" + p.file,
                    "photo_file", p.file, "photo_thumb", p.thumb));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Object>> e : floors.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    static Map<String, Object> notificationJson(Notification n) {
        return Exchange.map(
                "id", n.id, "type", "listing", "datetime", String.valueOf(n.datetime),
                "readdate", n.readdate == null ? null : String.valueOf(n.readdate),
                "title", n.title, "photo", n.photo,
                "payload", Exchange.map("type", n.type, "message", n.message, "mlsnum", n.mlsnum,
                        "photo", n.photo, "youtube_url", null));
    }

    static String primaryPhoto(Listing l) {
        return l.photos.isEmpty() ? null : l.photos.get(0).url;
    }

    /** Where the listing's video (the pending preview or the finished video) streams from, or null. */
    static String streamingUrl(Listing l) {
        return l.clips.isEmpty() || (l.previewUrl == null && l.video == null) ? null
                : VIDEO_HOST + "videos/listings/" + l.mls + "/video.m3u8";
    }

    /** The HLS playlist (VOD) at a listing's streaming URL: its clips in order, each a segment of its duration. */
    static String playlist(String key) {
        synchronized (LOCK) {
            String[] parts = key.split("/");
            Listing l = parts.length == 4 && parts[3].equals("video.m3u8") ? LISTINGS.get(parts[2]) : null;
            if (l == null || streamingUrl(l) == null) {
                return null;
            }
            int longest = 0;
            StringBuilder segments = new StringBuilder();
            for (Clip c : l.clips) {
                longest = Math.max(longest, c.duration);
                segments.append("#EXTINF:").append(c.duration).append(".0,\n").append(c.file).append('\n');
            }
            return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:" + longest + "\n"
                    + segments + "#EXT-X-ENDLIST\n";
        }
    }

    /** Pages of www.listings.example: the tours (3d/M<uid>), the members' edit page, site pages. */
    static String page(String key) {
        synchronized (LOCK) {
            String[] parts = key.split("/");
            if (parts.length == 2 && parts[0].equals("3d") && parts[1].startsWith("M")) {
                for (Listing l : LISTINGS.values()) {
                    if (l.tour != null && parts[1].equals("M" + l.uid)) {
                        StringBuilder sb = new StringBuilder("<!doctype html><title>Virtual tour</title><h1>")
                                .append(html(l.address)).append("</h1>");
                        for (TourPhoto p : l.tour.photos) {
                            sb.append("<figure><img src=\"").append(MEDIA_HOST).append("vt360/").append(l.tour.id)
                                    .append('/').append(p.thumb).append("\"><figcaption>").append(html(p.name))
                                    .append("</figcaption></figure>");
                        }
                        return sb.toString();
                    }
                }
                return null;
            }
            if (parts.length == 3 && parts[0].equals("member") && parts[2].equals("edit")) {
                for (User u : USERS.values()) {
                    if (u.memberNumber.equals(parts[1])) {
                        StringBuilder sb = new StringBuilder("<!doctype html><title>My listings</title><h1>")
                                .append(html(u.firstname + " " + u.lastname)).append("</h1><ul>");
                        for (Listing l : LISTINGS.values()) {
                            if (l.owner.equals(u.username)) {
                                sb.append("<li>").append(html(l.mls + " " + l.address)).append("</li>");
                            }
                        }
                        return sb.append("</ul>").toString();
                    }
                }
                return null;
            }
            if (key.isEmpty() || key.matches("about|accessibility|privacy|terms")) {
                String title = key.isEmpty() ? "Listings" : Character.toUpperCase(key.charAt(0)) + key.substring(1);
                return "<!doctype html><title>" + title + "</title><h1>" + title + "</h1><p>Stand-in page.</p>";
            }
            return null;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonArray array(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }
}
