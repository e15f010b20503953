// Stand-in for OnCompleteListener of Google Play services Tasks (play-services-tasks, with Firebase), an outside SDK that can't be had here.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
