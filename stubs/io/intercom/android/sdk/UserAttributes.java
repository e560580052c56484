// Stand-in for Intercom's user attributes (not served here).
package io.intercom.android.sdk;

import java.util.HashMap;
import java.util.Map;

public final class UserAttributes {
    final Map<String, Object> custom;

    private UserAttributes(Map<String, Object> custom) {
        this.custom = custom;
    }

    public static final class Builder {
        private final Map<String, Object> custom = new HashMap<>();

        public Builder withCustomAttribute(String name, Object value) {
            custom.put(name, value);
            return this;
        }

        public UserAttributes build() {
            return new UserAttributes(new HashMap<>(custom));
        }
    }
}
