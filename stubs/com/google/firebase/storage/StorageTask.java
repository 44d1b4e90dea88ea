package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Stand-in for Firebase Storage's StorageTask: the common base of UploadTask and
 * FileDownloadTask. It is a Task that hands every call to an inner Task made by a
 * TaskCompletionSource (stubs/, see README).
 */
abstract class StorageTask<T> extends Task<T> {

    private final Task<T> inner;

    StorageTask(Task<T> inner) {
        this.inner = inner;
    }

    @NonNull
    @Override
    public Task<T> addOnSuccessListener(@NonNull OnSuccessListener<? super T> listener) {
        inner.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super T> listener) {
        inner.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super T> listener) {
        inner.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnFailureListener(@NonNull OnFailureListener listener) {
        inner.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        inner.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        inner.addOnFailureListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCompleteListener(@NonNull OnCompleteListener<T> listener) {
        inner.addOnCompleteListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<T> listener) {
        inner.addOnCompleteListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<T> listener) {
        inner.addOnCompleteListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCanceledListener(@NonNull OnCanceledListener listener) {
        inner.addOnCanceledListener(listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCanceledListener(@NonNull Activity activity, @NonNull OnCanceledListener listener) {
        inner.addOnCanceledListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public Task<T> addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
        inner.addOnCanceledListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Continuation<T, R> continuation) {
        return inner.continueWith(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWith(@NonNull Executor executor, @NonNull Continuation<T, R> continuation) {
        return inner.continueWith(executor, continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Continuation<T, Task<R>> continuation) {
        return inner.continueWithTask(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> continueWithTask(@NonNull Executor executor, @NonNull Continuation<T, Task<R>> continuation) {
        return inner.continueWithTask(executor, continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull SuccessContinuation<T, R> continuation) {
        return inner.onSuccessTask(continuation);
    }

    @NonNull
    @Override
    public <R> Task<R> onSuccessTask(@NonNull Executor executor, @NonNull SuccessContinuation<T, R> continuation) {
        return inner.onSuccessTask(executor, continuation);
    }

    @Override
    public Exception getException() {
        return inner.getException();
    }

    @Override
    public T getResult() {
        return inner.getResult();
    }

    @Override
    public <X extends Throwable> T getResult(@NonNull Class<X> exceptionType) throws X {
        return inner.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return inner.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return inner.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return inner.isSuccessful();
    }
}
