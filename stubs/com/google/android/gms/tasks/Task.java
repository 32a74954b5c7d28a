// Stand-in for Google Play services Tasks: not the real SDK.
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * A task that is already complete, successful or not.
 */
public class Task<TResult> {

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * The task is complete, so the listener is called at once.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
