// Stand-in for Firebase Cloud Messaging's push message (com.google.firebase.messaging.RemoteMessage):
// its data map. Built from a Bundle of string extras or with the Builder.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    /** The message whose data are the Bundle's String values. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Keeps every String extra; the library's getData() leaves out its reserved keys, such
            // as from, collapse_key and those starting with "google." or "gcm.".
            if (value instanceof String) {
                values.put(key, (String) value);
            }
        }
        this.data = Collections.unmodifiableMap(values);
    }

    private RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
