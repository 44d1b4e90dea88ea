package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Storage's FirebaseStorage: a process-wide in-memory blob store, keyed by
 * object path, that lives as long as the process (stubs/, see README).
 */
public class FirebaseStorage {

    /** The bucket named in the download URLs; the app's hard-coded URLs use the same one. */
    static final String BUCKET = "YOUR_PROJECT_ID.appspot.com";

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private final Map<String, Blob> blobs = new ConcurrentHashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** Returns the reference to the bucket root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    Blob get(String path) {
        return blobs.get(path);
    }

    void put(String path, Blob blob) {
        blobs.put(path, blob);
    }

    Blob remove(String path) {
        return blobs.remove(path);
    }

    /** One stored object: its bytes, metadata, and the download token made at upload. */
    static final class Blob {
        final byte[] bytes;
        final StorageMetadata metadata;
        final String token;

        Blob(byte[] bytes, StorageMetadata metadata, String token) {
            this.bytes = bytes;
            this.metadata = metadata;
            this.token = token;
        }
    }
}
