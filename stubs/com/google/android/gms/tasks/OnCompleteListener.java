// Stand-in for Google Play services Tasks: not the real SDK.
package com.google.android.gms.tasks;

/**
 * Called once a task has completed.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
