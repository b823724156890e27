package de.selnoro.server;

import android.support.annotation.NonNull;

import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * an extension on a thread pool executor that allows to define priorities on tasks
 * that means that tasks with higher priorities will be processed earlier as those with lower priorities
 */
public class PriorityExecutor extends ThreadPoolExecutor {
	/**
	 * Tie-breaker so that tasks of equal priority run in submission order.
	 */
	private final AtomicInteger sequence = new AtomicInteger(0);

	/**
	 * creates a new priority thread pool executor
	 */
	public PriorityExecutor() {
		// Core and maximum sizes are equal, and the queue is unbounded, so extra tasks wait in the
		// queue instead of getting new threads.
		super(1, 1, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * creates a new priority thread pool executor
	 * @param size the number of threads to use in the pool
	 */
	public PriorityExecutor(int size) {
		super(size, size, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * cancel any remaining priority tasks in the queue
	 * @param mayInterruptIfRunning whether running tasks may be interrupted
	 */
	public void clear(boolean mayInterruptIfRunning) {
        try {
            // The queue only holds PriorityTask instances, because execute wraps everything else,
            // so the cast to Future holds.
            for (Runnable remaining : getQueue())
                ((Future) remaining).cancel(mayInterruptIfRunning);
        } catch (ConcurrentModificationException e) {
            // Falls back to iterating a snapshot array of the queue.
            for (Object remaining : getQueue().toArray())
                ((Future) remaining).cancel(mayInterruptIfRunning);
        }
        // Removes the cancelled tasks from the queue.
        purge();
	}
	@Override
	public void execute(Runnable command) {
		// A plain Runnable is wrapped through submit into a PriorityTask with priority 0, so the
		// priority queue can order it.
		if (command instanceof PriorityTask)
			super.execute(command);
		else
			submit(command);
	}
	
	/**
	 * wraps tasks into priority tasks with the default priority, so that they can be ordered in the queue
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		return new PriorityTask<>(runnable, value, 0, sequence.getAndIncrement());
	}
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new PriorityTask<>(callable, 0, sequence.getAndIncrement());
	}
	
	/**
	 * submits a Runnable task with the given priority
	 */
	@NonNull
	public Future<?> submit(Runnable task, int priority) {
		if (task == null) throw new NullPointerException();
		// Calls super.execute directly because the task is already wrapped.
		RunnableFuture<Void> ftask = new PriorityTask<>(task, null, priority, sequence.getAndIncrement());
		super.execute(ftask);
		return ftask;
	}
	/**
	 * submits a Runnable task with the given result and priority
	 */
	@NonNull
	public <T> Future<T> submit(Runnable task, T result, int priority) {
		if (task == null) throw new NullPointerException();
		RunnableFuture<T> ftask = new PriorityTask<>(task, result, priority, sequence.getAndIncrement());
		super.execute(ftask);
		return ftask;
	}

	/**
	 * submits a Callable task with the given priority
	 */
	@NonNull
	public <T> Future<T> submit(Callable<T> task, int priority) {
		if (task == null) throw new NullPointerException();
		RunnableFuture<T> ftask = new PriorityTask<>(task, priority, sequence.getAndIncrement());
		super.execute(ftask);
		return ftask;
	}
	
	private static class PriorityTask<T> extends FutureTask<T> implements Comparable<Runnable>{
		private final int priority;
		private final int sequence;
		public PriorityTask(Runnable runnable, T result, int priority, int sequence) {
			super(runnable, result);
			this.priority = priority;
			this.sequence = sequence;
		}
		public PriorityTask(Callable<T> callable, int priority, int sequence) {
			super(callable);
			this.priority = priority;
			this.sequence = sequence;
		}
		@Override
		public int compareTo(@NonNull Runnable runnable) {
			if (runnable instanceof PriorityTask) {
				PriorityTask<?> another = (PriorityTask<?>)runnable;
				// Higher priority sorts first: comparing priority 5 with 1 gives a negative number, so 5
				// runs first. Equal priorities fall back to the lower sequence first.
				return priority == another.priority ? Integer.compare(sequence, another.sequence) : Integer.compare(another.priority, priority);
			} else
				return priority < 0 ? 1 : -1;
		}
	}
}
