// Stand-in for the Parse Android SDK's task library (com.parse.boltsinternal.Task): a small promise
// with continuations run on an executor (inline by default, a thread pool, or the main looper).
package com.parse.boltsinternal;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Task<TResult> {
    /**
     * This stub uses an unbounded cached pool of daemon threads, whereas the Bolts background
     * executor is a bounded ThreadPoolExecutor sized from the processor count.
     */
    public static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "task-background");
        t.setDaemon(true);
        return t;
    });

    public static final Executor UI_THREAD_EXECUTOR = command -> new Handler(Looper.getMainLooper()).post(command);

    private static final int MAX_INLINE_DEPTH = 15;
    private static final ThreadLocal<Integer> inlineDepth = ThreadLocal.withInitial(() -> 0);

    // Runs inline, moving to the background pool when continuations nest too deeply.
    private static final Executor IMMEDIATE_EXECUTOR = command -> {
        int depth = inlineDepth.get();
        if (depth >= MAX_INLINE_DEPTH) {
            BACKGROUND_EXECUTOR.execute(command);
            return;
        }
        inlineDepth.set(depth + 1);
        try {
            command.run();
        } finally {
            inlineDepth.set(depth);
        }
    };

    private final Object lock = new Object();
    private boolean completed;
    private boolean cancelled;
    private TResult result;
    private Exception error;
    private List<Runnable> continuations = new ArrayList<>();

    Task() {
    }

    public boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    public boolean isFaulted() {
        synchronized (lock) {
            return error != null;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public Exception getError() {
        synchronized (lock) {
            return error;
        }
    }

    public boolean waitForCompletion(long duration, TimeUnit timeUnit) throws InterruptedException {
        long end = System.nanoTime() + timeUnit.toNanos(duration);
        synchronized (lock) {
            long left;
            while (!completed && (left = end - System.nanoTime()) > 0) {
                TimeUnit.NANOSECONDS.timedWait(lock, left);
            }
            return completed;
        }
    }

    public static <TResult> Task<TResult> forResult(TResult value) {
        Task<TResult> task = new Task<>();
        task.trySetResult(value);
        return task;
    }

    public static <TResult> Task<TResult> forError(Exception error) {
        Task<TResult> task = new Task<>();
        task.trySetError(error);
        return task;
    }

    public static <TResult> Task<TResult> callInBackground(Callable<TResult> callable) {
        Task<TResult> task = new Task<>();
        BACKGROUND_EXECUTOR.execute(() -> {
            try {
                task.trySetResult(callable.call());
            } catch (CancellationException e) {
                task.trySetCancelled();
            } catch (Exception e) {
                task.trySetError(e);
            }
        });
        return task;
    }

    /**
     * Completes when every task has; faults with the first error if any faulted, else is
     * cancelled if any was cancelled.
     */
    public static Task<Void> whenAll(Collection<? extends Task<?>> tasks) {
        Task<Void> all = new Task<>();
        if (tasks.isEmpty()) {
            all.trySetResult(null);
            return all;
        }
        List<Task<?>> list = new ArrayList<>(tasks);
        AtomicInteger left = new AtomicInteger(list.size());
        for (Task<?> t : list) {
            t.addContinuation(() -> {
                if (left.decrementAndGet() == 0) {
                    for (Task<?> each : list) {
                        // This stub gives only the error of the first faulted task in list order.
                        // The Bolts whenAll gives the lone error, or an AggregateException holding
                        // every error when several tasks fault.
                        if (each.isFaulted()) {
                            all.trySetError(each.getError());
                            return;
                        }
                    }
                    for (Task<?> each : list) {
                        if (each.isCancelled()) {
                            all.trySetCancelled();
                            return;
                        }
                    }
                    all.trySetResult(null);
                }
            });
        }
        return all;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(
            Continuation<TResult, TContinuationResult> continuation) {
        return continueWith(continuation, IMMEDIATE_EXECUTOR);
    }

    public <TContinuationResult> Task<TContinuationResult> continueWith(
            Continuation<TResult, TContinuationResult> continuation, Executor executor) {
        Task<TContinuationResult> next = new Task<>();
        addContinuation(() -> executor.execute(() -> {
            try {
                next.trySetResult(continuation.then(this));
            } catch (CancellationException e) {
                next.trySetCancelled();
            } catch (Exception e) {
                next.trySetError(e);
            }
        }));
        return next;
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            Continuation<TResult, Task<TContinuationResult>> continuation) {
        return continueWithTask(continuation, IMMEDIATE_EXECUTOR);
    }

    public <TContinuationResult> Task<TContinuationResult> continueWithTask(
            Continuation<TResult, Task<TContinuationResult>> continuation, Executor executor) {
        Task<TContinuationResult> next = new Task<>();
        addContinuation(() -> executor.execute(() -> {
            try {
                Task<TContinuationResult> inner = continuation.then(this);
                if (inner == null) {
                    next.trySetResult(null);
                    return;
                }
                inner.addContinuation(() -> next.copyFrom(inner));
            } catch (CancellationException e) {
                next.trySetCancelled();
            } catch (Exception e) {
                next.trySetError(e);
            }
        }));
        return next;
    }

    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(
            Continuation<TResult, Task<TContinuationResult>> continuation) {
        return onSuccessTask(continuation, IMMEDIATE_EXECUTOR);
    }

    /**
     * Runs the continuation only on success; a fault or cancellation is passed on unchanged.
     */
    public <TContinuationResult> Task<TContinuationResult> onSuccessTask(
            Continuation<TResult, Task<TContinuationResult>> continuation, Executor executor) {
        return continueWithTask(task -> {
            if (task.isFaulted()) {
                return forError(task.getError());
            }
            if (task.isCancelled()) {
                Task<TContinuationResult> cancelledTask = new Task<>();
                cancelledTask.trySetCancelled();
                return cancelledTask;
            }
            return continuation.then(task);
        }, executor);
    }

    private void copyFrom(Task<TResult> source) {
        if (source.isCancelled()) {
            trySetCancelled();
        } else if (source.isFaulted()) {
            trySetError(source.getError());
        } else {
            trySetResult(source.getResult());
        }
    }

    private void addContinuation(Runnable runnable) {
        synchronized (lock) {
            if (!completed) {
                continuations.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    boolean trySetResult(TResult value) {
        return complete(value, null, false);
    }

    boolean trySetError(Exception e) {
        return complete(null, e, false);
    }

    boolean trySetCancelled() {
        return complete(null, null, true);
    }

    private boolean complete(TResult value, Exception e, boolean cancel) {
        List<Runnable> toRun;
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            result = value;
            error = e;
            cancelled = cancel;
            lock.notifyAll();
            toRun = continuations;
            continuations = null;
        }
        for (Runnable r : toRun) {
            r.run();
        }
        return true;
    }
}
