/* Stand-in for Firebase Storage's download-to-file task (see StorageReference.getFile). */
package com.google.firebase.storage;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask() {
    }

    public static class TaskSnapshot {

        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        /**
         * Equals getBytesTransferred here; the stub has no partial downloads.
         */
        public long getTotalByteCount() {
            return bytes;
        }
    }
}
