// Stand-in for Firebase Storage's FileDownloadTask (com.google.firebase.storage): StorageReference.getFile's task.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {
    FileDownloadTask(Callable<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
    }
}
