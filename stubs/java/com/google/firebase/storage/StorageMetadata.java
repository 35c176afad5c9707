/* Stand-in for Firebase Storage's object metadata: content type and custom key/values (see StorageReference). */
package com.google.firebase.storage;

import java.util.LinkedHashMap;
import java.util.Map;

public class StorageMetadata {

    /**
     * StorageReference reads these fields directly; the public class exposes them through getters
     * such as getContentType and getCustomMetadata.
     */
    final String contentType;
    final Map<String, String> customMetadata;

    private StorageMetadata(String contentType, Map<String, String> customMetadata) {
        this.contentType = contentType;
        this.customMetadata = customMetadata;
    }

    public static class Builder {

        private String contentType;
        private final Map<String, String> customMetadata = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setCustomMetadata(String key, String value) {
            customMetadata.put(key, value);
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType, new LinkedHashMap<>(customMetadata));
        }
    }
}
