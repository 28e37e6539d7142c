// Stand-in for Google Play services Tasks: Tasks.forResult, the completed tasks the other
// stand-ins return.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public final class Tasks {
  private Tasks() {}

  @NonNull
  public static <TResult> Task<TResult> forResult(TResult result) {
    return new Task<>(result);
  }
}
