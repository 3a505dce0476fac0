package io.pridevo.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.parse.boltsinternal.Task;

import io.pridevo.sdk.domain.UserEntity;
import io.pridevo.sdk.services.AuthService;
import io.pridevo.sdk.services.CatalogService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared set-up of the SDK tests: a fresh SDK (and so a fresh in-process Parse backend from the
 * sample data), task waiting that keeps the main looper running, and an EventBus recorder.
 */
public final class SdkTestSupport {
    public static final String TOKEN = "b2c-company-auth-token";

    private SdkTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static PrideVoSDK init(PrideVoSDK.SdkVariant variant, long dbAccessPeriod) {
        PrideVoSDK.initialize(new PrideVoSDK.Builder(context()).sdkVariant(variant)
                .companyAuthToken(TOKEN).dbAccessPeriod(dbAccessPeriod));
        // Services are process-wide: drop what earlier tests left behind, and the logs their
        // threads wrote since this test began, so awaitLog sees only this test's.
        CatalogService.getInstance().unsubscribe();
        ShadowLog.clear();
        return PrideVoSDK.getInstance();
    }

    /**
     * Moves the process lifecycle the SDK observes (as the app going to the foreground or the
     * background does); set directly, since its activity counters outlive each test.
     */
    public static void moveProcessTo(Lifecycle.State state) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).setCurrentState(state);
    }

    public static UserEntity signIn(String user, String password) {
        return await(AuthService.getInstance().signIn(user, password));
    }

    /** Waits for the task while running the main looper; fails on a faulted task. */
    public static <T> T await(Task<T> task) {
        idleUntil(task);
        if (task.isFaulted()) {
            throw new AssertionError("Task faulted", task.getError());
        }
        return task.getResult();
    }

    public static Exception awaitError(Task<?> task) {
        idleUntil(task);
        if (!task.isFaulted()) {
            throw new AssertionError("Task did not fault: " + task.getResult());
        }
        return task.getError();
    }

    private static void idleUntil(Task<?> task) {
        long end = System.currentTimeMillis() + 10_000;
        try {
            while (!task.waitForCompletion(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Task did not complete in time");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a message with this text has been logged. */
    public static void awaitLog(String message) {
        long end = System.currentTimeMillis() + 5_000;
        while (ShadowLog.getLogs().stream().noneMatch(l -> message.equals(l.msg))) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not logged: " + message + ShadowLog.getLogs().stream().map(l -> l.tag + ":" + l.msg + ":" + l.throwable).collect(java.util.stream.Collectors.toList()));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records every EventBus event. */
    public static class Events {
        private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        /** Events that next() passed over. */
        public final List<Object> skipped = new ArrayList<>();

        public Events() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onEvent(Object event) {
            queue.add(event);
        }

        /** The next event of the given type, skipping others; null if none comes in time. */
        public <E> E next(Class<E> type) {
            return next(type, 5_000);
        }

        public <E> E next(Class<E> type, long timeoutMillis) {
            long end = System.currentTimeMillis() + timeoutMillis;
            try {
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Object event = queue.poll(5, TimeUnit.MILLISECONDS);
                    if (type.isInstance(event)) {
                        return type.cast(event);
                    }
                    if (event != null) {
                        skipped.add(event);
                    }
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return null;
        }

        /** True when nothing was posted that next() has not taken. */
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        public void close() {
            EventBus.getDefault().unregister(this);
            try {
                EventBus.getDefault().unregister(PrideVoSDK.getInstance());
            } catch (RuntimeException notInitializedOrNotRegistered) {
                // Nothing to undo.
            }
        }
    }
}
