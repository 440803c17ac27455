package com.google.firebase.storage;

/**
 * Stand-in for the Firebase Storage SDK: told after each chunk a task moves.
 */
public interface OnProgressListener<ProgressT>
{
    void onProgress(ProgressT snapshot);
}
