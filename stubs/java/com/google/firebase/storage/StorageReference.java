/* Stand-in for Firebase Storage's reference: an object path in a bucket, kept as a file (see FirebaseStorage). */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

public class StorageReference {

    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(segment);
            }
        }
        return new StorageReference(bucket, joined.toString());
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    /** Writes the object, and its content type and custom metadata beside it under .metadata/. */
    public UploadTask putBytes(final byte[] bytes, final StorageMetadata metadata) {
        UploadTask task = new UploadTask();
        task.start(new Callable<UploadTask.TaskSnapshot>() {
            @Override
            public UploadTask.TaskSnapshot call() throws IOException {
                write(bytes, file());
                Properties properties = new Properties();
                if (metadata != null && metadata.contentType != null) {
                    properties.setProperty("contentType", metadata.contentType);
                }
                if (metadata != null) {
                    for (Map.Entry<String, String> entry : metadata.customMetadata.entrySet()) {
                        properties.setProperty("custom." + entry.getKey(), entry.getValue());
                    }
                }
                // Metadata is kept in a local properties file beside the object here, not stored
                // with the object by the service as in the real SDK.
                File metadataFile = new File(FirebaseStorage.root(), ".metadata/" + bucket + "/" + path);
                metadataFile.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(metadataFile)) {
                    properties.store(out, null);
                }
                return new UploadTask.TaskSnapshot();
            }
        });
        return task;
    }

    /** Copies the object into the given file. */
    public FileDownloadTask getFile(final File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        task.start(new Callable<FileDownloadTask.TaskSnapshot>() {
            @Override
            public FileDownloadTask.TaskSnapshot call() throws Exception {
                File source = existingFile();
                // The whole object is read into memory before being written out, where the real
                // SDK streams the download to the file and reports progress in steps.
                byte[] buffer = new byte[(int) source.length()];
                try (InputStream in = new FileInputStream(source)) {
                    int read = 0;
                    while (read < buffer.length) {
                        read += in.read(buffer, read, buffer.length - read);
                    }
                }
                write(buffer, destinationFile);
                return new FileDownloadTask.TaskSnapshot(buffer.length);
            }
        });
        return task;
    }

    /** A file: Uri of the stored object. */
    public Task<Uri> getDownloadUrl() {
        return FirebaseStorage.later(new Callable<Uri>() {
            @Override
            public Uri call() throws StorageException {
                // A file: Uri of the local copy, where the real SDK gives an https download URL.
                return Uri.fromFile(existingFile());
            }
        });
    }

    private File file() {
        return new File(FirebaseStorage.root(), bucket + "/" + path);
    }

    private File existingFile() throws StorageException {
        File file = file();
        if (path.isEmpty() || !file.isFile()) {
            throw new StorageException("Object does not exist at location: gs://" + bucket + "/" + path);
        }
        return file;
    }

    private static void write(byte[] bytes, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
