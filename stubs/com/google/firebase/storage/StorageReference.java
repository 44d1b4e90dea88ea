package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Firebase Storage's StorageReference: a path in the in-memory store of
 * FirebaseStorage. Every operation finishes at once on the calling thread; listeners still run on
 * the main thread, as Task delivers them (stubs/, see README).
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** Returns the reference at this path plus the given relative path ("a" + "b/c" is "a/b/c"). */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Stores a copy of the bytes at this path, replacing any object there, with a new download token. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        storage.put(path, new FirebaseStorage.Blob(bytes.clone(), metadata, UUID.randomUUID().toString()));
        source.setResult(new UploadTask.TaskSnapshot());
        return new UploadTask(source.getTask());
    }

    /**
     * Gives https://firebasestorage.googleapis.com/v0/b/&lt;bucket&gt;/o/&lt;encoded path&gt;?alt=media&amp;token=&lt;token&gt;,
     * with "/" in the path written as "%2F".
     */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        FirebaseStorage.Blob blob = storage.get(path);
        if (blob == null) {
            source.setException(notFound());
        } else {
            source.setResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/" + FirebaseStorage.BUCKET
                    + "/o/" + Uri.encode(path) + "?alt=media&token=" + blob.token));
        }
        return source.getTask();
    }

    /** Removes the object at this path. */
    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (storage.remove(path) == null) {
            source.setException(notFound());
        } else {
            source.setResult(null);
        }
        return source.getTask();
    }

    /** Writes the object's bytes into the file, replacing its contents. */
    public FileDownloadTask getFile(File destinationFile) {
        TaskCompletionSource<FileDownloadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        FirebaseStorage.Blob blob = storage.get(path);
        if (blob == null) {
            source.setException(notFound());
        } else {
            try (FileOutputStream out = new FileOutputStream(destinationFile)) {
                out.write(blob.bytes);
                source.setResult(new FileDownloadTask.TaskSnapshot());
            } catch (IOException e) {
                source.setException(new StorageException(StorageException.ERROR_UNKNOWN,
                        "Could not write " + destinationFile, e));
            }
        }
        return new FileDownloadTask(source.getTask());
    }

    private StorageException notFound() {
        return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                "Object does not exist at location: " + path);
    }
}
