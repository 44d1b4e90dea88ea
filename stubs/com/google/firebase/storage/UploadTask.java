package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase Storage's UploadTask: the Task returned by putBytes (stubs/, see README). */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> inner) {
        super(inner);
    }

    /** The result of a finished upload. */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
