package com.google.firebase.storage;

/** Stand-in for Firebase Storage's StorageMetadata: the content type stored with a blob (stubs/, see README). */
public class StorageMetadata {

    private final String contentType;

    private StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    String getContentType() {
        return contentType;
    }

    /** Builds a StorageMetadata. */
    public static class Builder {

        private String contentType;

        public Builder() {
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
