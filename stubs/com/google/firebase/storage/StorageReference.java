// Stand-in for Firebase Storage's StorageReference (com.google.firebase.storage): an object path in the folder of
// FirebaseStorage. The download URL is the file's file:// URL with the object path as its last segment ('/' as %2F),
// so Uri.getLastPathSegment() gives the object path back and Uri.getPath() the file.
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(@NonNull String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    public FileDownloadTask getFile(@NonNull File destinationFile) {
        return new FileDownloadTask(() -> {
            Files.copy(file().toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileDownloadTask.TaskSnapshot();
        });
    }

    public UploadTask putFile(@NonNull Uri uri) {
        return new UploadTask(() -> {
            file().getParentFile().mkdirs();
            try (InputStream in = ActivityThread.currentApplication().getContentResolver().openInputStream(uri)) {
                Files.copy(in, file().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new UploadTask.TaskSnapshot();
        });
    }

    public Task<Uri> getDownloadUrl() {
        return Tasks.call(Runnable::run, () -> {
            if (!file().exists()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return Uri.fromFile(FirebaseStorage.ROOT).buildUpon().appendPath(path).build();
        });
    }

    public Task<Void> delete() {
        return Tasks.call(Runnable::run, () -> {
            Files.delete(file().toPath());
            return null;
        });
    }

    private File file() {
        return new File(FirebaseStorage.ROOT, path);
    }
}
