package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for the Firebase Storage SDK: a path to an object in the local bucket folder.
 */
public class StorageReference
{
    private final File file;

    StorageReference(File file)
    {
        this.file = file;
    }

    public StorageReference child(String path)
    {
        return new StorageReference(new File(file, path));
    }

    public FileDownloadTask getFile(File localFile)
    {
        return new FileDownloadTask(file, localFile);
    }
}
