// Stand-in for Tasks of Google Play services Tasks (play-services-tasks, with Firebase), an outside SDK that can't be had here.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {}

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(true, result);
    }
}
