package app.courses;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.k_2;
import androidx.lifecycle.q;
import androidx.lifecycle.r;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData variant that delivers each value at most once.
 */
public class SingleLiveEvent<T> extends q<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void i(@NonNull k_2 owner, @NonNull final r<? super T> observer) {
        if (g()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // Wrap the observer so that only a pending value is delivered
        super.i(owner, new r<T>() {
            @Override
            public void a(@Nullable T t) {
                // Only the first wrapped observer to run clears the flag and receives the value.
                // Re-subscribing later does not replay it.
                if (pending.compareAndSet(true, false)) {
                    observer.a(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void p(@Nullable T t) {
        // The flag must be set before dispatch, or the wrapper drops the value.
        pending.set(true);
        super.p(t);
    }

    public void sendNull() {
        p(null);
    }
}
