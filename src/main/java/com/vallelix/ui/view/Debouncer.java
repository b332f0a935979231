package com.vallelix.ui.view;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Hands on only the last value given within the delay, on the main thread: to the callback, or to an
 * overriding onActivated. Java, so that overrides may declare the value nullable or not. A lifecycle it
 * observes drops the pending value when destroyed.
 */
public class Debouncer<T> implements LifecycleEventObserver {
    private static final long DEFAULT_DELAY_MS = 300L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private final Function1<T, Unit> callback;
    private Runnable pending;

    public Debouncer() {
        this(DEFAULT_DELAY_MS, null);
    }

    public Debouncer(long delayMs) {
        this(delayMs, null);
    }

    public Debouncer(Function1<T, Unit> callback) {
        this(DEFAULT_DELAY_MS, callback);
    }

    public Debouncer(long delayMs, Function1<T, Unit> callback) {
        this.delayMs = delayMs;
        this.callback = callback;
    }

    public void debounce(T value) {
        cancel();
        pending = () -> {
            pending = null;
            onActivated(value);
        };
        handler.postDelayed(pending, delayMs);
    }

    public void cancel() {
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }

    protected void onActivated(T value) {
        if (callback != null) callback.invoke(value);
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) cancel();
    }
}
