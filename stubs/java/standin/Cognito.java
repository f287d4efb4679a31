// Stand-in for Amazon Cognito Identity (cognito-identity.us-east-1.amazonaws.com), test
// infrastructure, not part of the app: a plain sign-in service for the AWS SDK's
// CognitoCachingCredentialsProvider. JSON 1.1 calls named by X-Amz-Target:
// AWSCognitoIdentityService.GetId (a new identity id), GetCredentialsForIdentity (random temporary
// credentials for a known identity, valid one hour) and GetOpenIdToken (a random token). The S3
// stand-in accepts only credentials issued here. Issued identities and keys last for the JVM.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out identity ids from GetId, then a random access key, secret and session token per
 * identity from GetCredentialsForIdentity, kept in KEYS and KEY_EXPIRY. knownAccessKey checks an
 * access key against those maps, its expiry in epoch seconds and, when one is given, its session
 * token, while identity rejects ids that GetId never issued.
 */
final class Cognito {
    private static final String JSON = "application/x-amz-json-1.1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Boolean> IDENTITIES = new ConcurrentHashMap<>();
    /** access key id -> session token */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, Long> KEY_EXPIRY = new ConcurrentHashMap<>();

    private Cognito() {
    }

    static boolean knownAccessKey(String accessKey, String sessionToken) {
        if (accessKey == null || !KEYS.containsKey(accessKey)) {
            return false;
        }
        if (KEY_EXPIRY.get(accessKey) < System.currentTimeMillis() / 1000) {
            return false;
        }
        return sessionToken == null || sessionToken.equals(KEYS.get(accessKey));
    }

    static void handle(Exchange ex) throws IOException {
        if (!"POST".equals(ex.method)) {
            fault(ex, 400, "InvalidAction", "Only POST is supported");
            return;
        }
        String target = ex.header("X-Amz-Target");
        JsonElement parsed;
        try {
            parsed = ex.json();
        } catch (RuntimeException e) {
            fault(ex, 400, "SerializationException", "Malformed JSON body");
            return;
        }
        JsonObject body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        String action = target == null ? "" : target.substring(target.indexOf('.') + 1);
        switch (action) {
            case "GetId": {
                // Any IdentityPoolId is accepted without a check that such a pool exists, unlike
                // Cognito, which answers ResourceNotFoundException for an unknown pool.
                if (!body.has("IdentityPoolId")) {
                    fault(ex, 400, "InvalidParameterException", "IdentityPoolId is required");
                    return;
                }
                String id = "us-east-1:" + UUID.randomUUID();
                IDENTITIES.put(id, Boolean.TRUE);
                answer(ex, Exchange.map("IdentityId", id));
                return;
            }
            case "GetCredentialsForIdentity": {
                String id = identity(ex, body);
                if (id == null) {
                    return;
                }
                String accessKey = "ASIA" + random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
                String secret = random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40);
                byte[] token = new byte[96];
                RANDOM.nextBytes(token);
                String sessionToken = Base64.getEncoder().encodeToString(token);
                long expiration = System.currentTimeMillis() / 1000 + 3600;
                KEYS.put(accessKey, sessionToken);
                KEY_EXPIRY.put(accessKey, expiration);
                answer(ex, Exchange.map("IdentityId", id, "Credentials", Exchange.map(
                        "AccessKeyId", accessKey,
                        "SecretKey", secret,
                        "SessionToken", sessionToken,
                        "Expiration", expiration)));
                return;
            }
            case "GetOpenIdToken": {
                String id = identity(ex, body);
                if (id == null) {
                    return;
                }
                // The token is a random string, not the signed OpenID Connect JWT that Cognito
                // returns.
                answer(ex, Exchange.map("IdentityId", id, "Token", random("abcdefghijklmnopqrstuvwxyz0123456789", 64)));
                return;
            }
            default:
                fault(ex, 400, "UnknownOperationException", "Unknown operation " + target);
        }
    }

    private static String identity(Exchange ex, JsonObject body) throws IOException {
        JsonElement id = body.get("IdentityId");
        if (id == null || !id.isJsonPrimitive()) {
            fault(ex, 400, "InvalidParameterException", "IdentityId is required");
            return null;
        }
        if (!IDENTITIES.containsKey(id.getAsString())) {
            fault(ex, 400, "ResourceNotFoundException", "Identity '" + id.getAsString() + "' not found.");
            return null;
        }
        return id.getAsString();
    }

    private static void answer(Exchange ex, Object value) throws IOException {
        ex.send(200, JSON, Exchange.GSON.toJson(value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static void fault(Exchange ex, int status, String type, String message) throws IOException {
        ex.http.getResponseHeaders().set("x-amzn-ErrorType", type);
        ex.send(status, JSON, Exchange.GSON.toJson(Exchange.map("__type", type, "message", message))
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String random(String alphabet, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
