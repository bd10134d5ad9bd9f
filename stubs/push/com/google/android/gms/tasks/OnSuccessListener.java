// Stand-in for Google Play services' listener of a Task's result (see README).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
