/*
 * Copies the bucket file to the local file in one main-looper task, with progress after each
 * 1024-byte chunk, then success or failure; unlike the real SDK, listeners added after that task
 * runs never fire.
 */
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Firebase Storage SDK: copies an object of the local bucket folder into a local
 * file. The copy is posted to the main looper, so the listeners added in the same call are all
 * told: progress after each chunk, then success, or failure with the exception.
 */
public class FileDownloadTask
{
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    FileDownloadTask(final File source, final File localFile)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                copy(source, localFile);
            }
        });
    }

    private void copy(File source, File localFile)
    {
        TaskSnapshot snapshot = new TaskSnapshot(source.length());
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(localFile))
        {
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0; )
            {
                out.write(chunk, 0, n);
                snapshot.bytesTransferred += n;
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners)
                    listener.onProgress(snapshot);
            }
        }
        catch (IOException e)
        {
            // The raw IOException reaches these listeners, where the real SDK gives a
            // StorageException.
            for (OnFailureListener listener : failureListeners)
                listener.onFailure(e);
            return;
        }
        for (OnSuccessListener<? super TaskSnapshot> listener : successListeners)
            listener.onSuccess(snapshot);
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener)
    {
        successListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener)
    {
        failureListeners.add(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener)
    {
        progressListeners.add(listener);
        return this;
    }

    public class TaskSnapshot
    {
        private final long totalByteCount;
        private long bytesTransferred;

        TaskSnapshot(long totalByteCount)
        {
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred()
        {
            return bytesTransferred;
        }

        public long getTotalByteCount()
        {
            return totalByteCount;
        }
    }
}
