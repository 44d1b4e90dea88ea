package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase Storage's FileDownloadTask: the Task returned by getFile (stubs/, see README). */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(Task<TaskSnapshot> inner) {
        super(inner);
    }

    /** The result of a finished download. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
