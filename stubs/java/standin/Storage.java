// Stand-in for Amazon S3 and the app's CDN hosts (test infrastructure, not part of the app).
// S3 side: the two buckets the app names (content.bucket.example, pictures.bucket.example), reached
// virtual-host style (<bucket>.s3.amazonaws.com, what aws-android-sdk-s3 uses for these DNS-valid
// names) or path style (s3.amazonaws.com/<bucket>/<key>); PUT object (also the SDK's aws-chunked
// signed bodies), the multipart upload TransferUtility uses for files over 5 MB (initiate, upload
// part, complete, abort), GET/HEAD and DELETE of objects. Calls must carry the temporary
// credentials the Cognito stand-in issued. Objects live in memory while the JVM runs.
// CDN side: media-cdn.example, content.listingmedia.example, content.listings.example and
// www.listings.example serve the stored objects by key (https://<cdn host>/<key>); seeded files are
// generated on first use; a listing's video.m3u8 is its HLS playlist (Store.playlist).
// www.listings.example also serves small pages for the links the API hands out (published tours,
// the edit link).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Storage {
    static final String CONTENT_BUCKET = "content.bucket.example";
    static final String PICTURES_BUCKET = "pictures.bucket.example";
    static final List<String> CDN_HOSTS = Arrays.asList(
            "media-cdn.example", "content.listingmedia.example", "content.listings.example", "www.listings.example");
    private static final String[] S3_ENDPOINTS = {
            "s3.amazonaws.com", "s3.us-east-1.amazonaws.com", "s3-external-1.amazonaws.com"};

    static final class Obj {
        private byte[] data;
        private Supplier<byte[]> generator;
        final String contentType;
        final boolean publicRead;

        Obj(byte[] data, Supplier<byte[]> generator, String contentType, boolean publicRead) {
            this.data = data;
            this.generator = generator;
            this.contentType = contentType;
            this.publicRead = publicRead;
        }

        synchronized byte[] data() {
            if (data == null) {
                data = generator.get();
                generator = null;
            }
            return data;
        }
    }

    private static final class Upload {
        final String bucket;
        final String key;
        final String contentType;
        final boolean publicRead;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        Upload(String bucket, String key, String contentType, boolean publicRead) {
            this.bucket = bucket;
            this.key = key;
            this.contentType = contentType;
            this.publicRead = publicRead;
        }
    }

    private static final Map<String, Map<String, Obj>> BUCKETS = new ConcurrentHashMap<>();
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();

    private Storage() {
    }

    /** Empties both buckets (the seed puts its files back). */
    static void clear() {
        BUCKETS.clear();
        BUCKETS.put(CONTENT_BUCKET, new ConcurrentHashMap<>());
        BUCKETS.put(PICTURES_BUCKET, new ConcurrentHashMap<>());
        UPLOADS.clear();
    }

    static void putGenerated(String bucket, String key, Supplier<byte[]> generator) {
        BUCKETS.get(bucket).put(key, new Obj(null, generator, Media.contentType(key), true));
    }

    static boolean exists(String bucket, String key) {
        Map<String, Obj> b = BUCKETS.get(bucket);
        return b != null && b.containsKey(key);
    }

    static void delete(String bucket, String key) {
        Map<String, Obj> b = BUCKETS.get(bucket);
        if (b != null) {
            b.remove(key);
        }
    }

    static void deletePrefix(String bucket, String prefix) {
        Map<String, Obj> b = BUCKETS.get(bucket);
        if (b != null) {
            b.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }

    /** The key a CDN URL (https://<cdn host>/<key>) stands for, or null for other URLs. */
    static String keyOfUrl(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = Pattern.compile("^(?:https?|s3)://([^/?#]+)/([^?#]+)").matcher(url.trim());
        if (!m.find()) {
            return null;
        }
        String host = m.group(1).toLowerCase(Locale.US);
        if (!CDN_HOSTS.contains(host) && !host.equals(CONTENT_BUCKET) && !host.equals(PICTURES_BUCKET)) {
            return null;
        }
        return Exchange.decode(m.group(2), false);
    }

    static boolean isS3Host(String host) {
        return bucketOfHost(host) != null || Arrays.asList(S3_ENDPOINTS).contains(host);
    }

    private static String bucketOfHost(String host) {
        for (String endpoint : S3_ENDPOINTS) {
            if (host.endsWith("." + endpoint)) {
                return host.substring(0, host.length() - endpoint.length() - 1);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- CDN

    static void cdn(Exchange ex) throws IOException {
        if (!"GET".equals(ex.method) && !"HEAD".equals(ex.method)) {
            ex.text(405, "text/plain", "Method not allowed\n");
            return;
        }
        String key = Exchange.decode(ex.rawPath.startsWith("/") ? ex.rawPath.substring(1) : ex.rawPath, false);
        for (String bucket : new String[]{CONTENT_BUCKET, PICTURES_BUCKET}) {
            Obj obj = BUCKETS.get(bucket).get(key);
            if (obj != null) {
                ex.http.getResponseHeaders().set("Cache-Control", "max-age=60");
                ex.send(200, obj.contentType, obj.data());
                return;
            }
        }
        String playlist = Store.playlist(key);
        if (playlist != null) {
            ex.text(200, "application/vnd.apple.mpegurl", playlist);
            return;
        }
        if (ex.host.equals("www.listings.example")) {
            String page = Store.page(key);
            if (page != null) {
                ex.text(200, "text/html; charset=utf-8", page);
                return;
            }
        }
        ex.text(404, "text/plain", "Not found: /" + key + "\n");
    }

    // ---------------------------------------------------------------- S3

    static void s3(Exchange ex) throws IOException {
        String bucket = bucketOfHost(ex.host);
        String path = ex.rawPath.startsWith("/") ? ex.rawPath.substring(1) : ex.rawPath;
        String key;
        if (bucket == null) { // path style: /<bucket>/<key>
            int slash = path.indexOf('/');
            bucket = Exchange.decode(slash < 0 ? path : path.substring(0, slash), false);
            key = slash < 0 ? "" : Exchange.decode(path.substring(slash + 1), false);
        } else {
            key = Exchange.decode(path, false);
        }
        Map<String, String> query = ex.query();
        boolean hasUploads = query.containsKey("uploads");
        String resource = "/" + bucket + "/" + key;

        if (!Cognito.knownAccessKey(accessKey(ex.header("Authorization")), ex.header("x-amz-security-token"))) {
            error(ex, 403, "InvalidAccessKeyId",
                    "The AWS Access Key Id you provided does not exist in our records.", resource);
            return;
        }
        Map<String, Obj> objects = BUCKETS.get(bucket);
        if (objects == null) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist", resource);
            return;
        }
        // Bucket-level requests, such as listing a bucket's objects, are refused here, while
        // Amazon S3 serves them on the bare bucket path.
        if (key.isEmpty()) {
            error(ex, 400, "InvalidRequest", "The stand-in serves object requests only", resource);
            return;
        }
        boolean publicRead = "public-read".equals(ex.header("x-amz-acl"));
        String contentType = ex.header("Content-Type");
        String uploadId = query.get("uploadId");

        switch (ex.method) {
            case "PUT": {
                // A Content-MD5 header is ignored here, whereas Amazon S3 compares it with the
                // received body and answers BadDigest when they differ.
                byte[] data = payload(ex);
                String md5 = md5Hex(data);
                if (uploadId != null) {
                    Upload upload = UPLOADS.get(uploadId);
                    if (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key)) {
                        error(ex, 404, "NoSuchUpload", "The specified upload does not exist.", resource);
                        return;
                    }
                    int part;
                    try {
                        // Any integer is taken as a part number here, while Amazon S3 accepts only
                        // 1 to 10000 and rejects other numbers with InvalidArgument.
                        part = Integer.parseInt(query.get("partNumber"));
                    } catch (NumberFormatException e) {
                        error(ex, 400, "InvalidArgument", "Part number must be an integer", resource);
                        return;
                    }
                    synchronized (upload) {
                        upload.parts.put(part, data);
                    }
                } else {
                    objects.put(key, new Obj(data, null,
                            contentType != null ? contentType : Media.contentType(key), publicRead));
                }
                ex.http.getResponseHeaders().set("ETag", "\"" + md5 + "\"");
                ex.http.getResponseHeaders().set("x-amz-request-id", requestId());
                ex.send(200, null, null);
                return;
            }
            case "POST": {
                if (hasUploads) {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    UPLOADS.put(id, new Upload(bucket, key,
                            contentType != null ? contentType : Media.contentType(key), publicRead));
                    xml(ex, 200, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                            + "<Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key>"
                            + "<UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
                    return;
                }
                if (uploadId != null) {
                    complete(ex, objects, bucket, key, uploadId, resource);
                    return;
                }
                error(ex, 400, "InvalidRequest", "Unsupported POST", resource);
                return;
            }
            case "DELETE": {
                if (uploadId != null) {
                    if (UPLOADS.remove(uploadId) == null) {
                        error(ex, 404, "NoSuchUpload", "The specified upload does not exist.", resource);
                        return;
                    }
                } else {
                    objects.remove(key);
                }
                ex.send(204, null, null);
                return;
            }
            // A Range header is ignored and the whole object is always sent with 200, whereas
            // Amazon S3 answers a ranged GET with 206 and only the requested bytes.
            case "GET":
            case "HEAD": {
                Obj obj = objects.get(key);
                if (obj == null) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.", resource);
                    return;
                }
                byte[] data = obj.data();
                ex.http.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
                ex.send(200, obj.contentType, data);
                return;
            }
            default:
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", resource);
        }
    }

    private static void complete(Exchange ex, Map<String, Obj> objects, String bucket, String key,
                                 String uploadId, String resource) throws IOException {
        Upload upload = UPLOADS.get(uploadId);
        if (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key)) {
            error(ex, 404, "NoSuchUpload", "The specified upload does not exist.", resource);
            return;
        }
        String body = new String(ex.body(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(body);
        List<Integer> numbers = new ArrayList<>();
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group(1)));
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteArrayOutputStream md5s = new ByteArrayOutputStream();
        synchronized (upload) {
            // A completion body that names no parts falls back to every uploaded part in ascending
            // number order, whereas Amazon S3 refuses a completion without parts as MalformedXML.
            if (numbers.isEmpty()) {
                numbers.addAll(upload.parts.keySet());
            }
            // Parts are joined in the order the body lists them, and their ETags and sizes are not
            // checked. Amazon S3 requires ascending part numbers (InvalidPartOrder), compares each
            // listed ETag (InvalidPart) and rejects any part but the last that is under 5 MB
            // (EntityTooSmall).
            for (int n : numbers) {
                byte[] part = upload.parts.get(n);
                if (part == null) {
                    error(ex, 400, "InvalidPart", "One or more of the specified parts could not be found.", resource);
                    return;
                }
                all.write(part);
                md5s.write(md5(part));
            }
        }
        UPLOADS.remove(uploadId);
        objects.put(key, new Obj(all.toByteArray(), null, upload.contentType, upload.publicRead));
        String etag = md5Hex(md5s.toByteArray()) + "-" + numbers.size();
        xml(ex, 200, "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Location>https://" + esc(bucket) + ".s3.amazonaws.com/" + esc(key) + "</Location>"
                + "<Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key>"
                + "<ETag>&quot;" + etag + "&quot;</ETag></CompleteMultipartUploadResult>");
    }

    /** The request body; an aws-chunked body (SigV4 streaming) is decoded to its data. */
    private static byte[] payload(Exchange ex) throws IOException {
        byte[] raw = ex.body();
        String sha = ex.header("x-amz-content-sha256");
        String encoding = ex.header("Content-Encoding");
        boolean chunked = (sha != null && sha.startsWith("STREAMING-"))
                || (encoding != null && encoding.contains("aws-chunked"));
        if (!chunked) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < raw.length) {
            int lineEnd = indexOfCrLf(raw, i);
            if (lineEnd < 0) {
                break;
            }
            String header = new String(raw, i, lineEnd - i, StandardCharsets.US_ASCII);
            // Anything after the semicolon, such as the chunk-signature, is skipped unchecked,
            // whereas Amazon S3 verifies the signature of every chunk in a SigV4 streaming body.
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            i = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(raw, i, size);
            i += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrLf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** The access key id of a SigV4 (or V2) Authorization header. */
    private static String accessKey(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher m = Pattern.compile("Credential=([^/,\\s]+)/").matcher(authorization);
        if (m.find()) {
            return m.group(1);
        }
        m = Pattern.compile("^AWS ([^:]+):").matcher(authorization);
        return m.find() ? m.group(1) : null;
    }

    private static void error(Exchange ex, int status, String code, String message, String resource) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message>"
                + "<Resource>" + esc(resource) + "</Resource><RequestId>" + requestId() + "</RequestId></Error>");
    }

    private static void xml(Exchange ex, int status, String body) throws IOException {
        ex.http.getResponseHeaders().set("x-amz-request-id", requestId());
        ex.text(status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : md5(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
