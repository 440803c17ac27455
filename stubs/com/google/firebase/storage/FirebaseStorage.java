package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for the Firebase Storage SDK, which no registry serves. The bucket is a local folder,
 * named by the system property firebase.storage.dir (default: firebase-storage in the working
 * directory).
 */
public class FirebaseStorage
{
    private final File bucket;

    private FirebaseStorage(File bucket)
    {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance()
    {
        return new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", "firebase-storage")));
    }

    public StorageReference getReference()
    {
        return new StorageReference(bucket);
    }
}
