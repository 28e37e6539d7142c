// Stand-in for Google Play services Tasks: a Task here is always already completed successfully
// (every stand-in operation finishes at once); listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

public class Task<TResult> {
  private static Handler main;
  private final TResult result;

  Task(TResult result) {
    this.result = result;
  }

  public boolean isSuccessful() {
    return true;
  }

  @NonNull
  public Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
    post(() -> listener.onSuccess(result));
    return this;
  }

  /** The task did not fail, so the listener is never called. */
  @NonNull
  public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
    return this;
  }

  @NonNull
  public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
    post(() -> listener.onComplete(this));
    return this;
  }

  private static synchronized void post(Runnable r) {
    if (main == null) main = new Handler(Looper.getMainLooper());
    main.post(r);
  }
}
