package oracle.cloudstorage.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future whose value is set by hand. The first call to set or cancel completes it; later calls
 * are ignored.
 */
public class Future<T> implements java.util.concurrent.Future<T> {

	private final CountDownLatch done = new CountDownLatch(1);
	private volatile T value;
	private volatile boolean cancelled;
	/**
	 * Guarded by the lock on this. value and cancelled are volatile for readers that do not take
	 * the lock.
	 */
	private boolean completed;

	/**
	 * Constructs a future that is not done.
	 */
	public Future() {
	}

	/**
	 * Constructs a future that is already done with the given value.
	 * 
	 * @param value
	 *            the value.
	 */
	public Future(T value) {
		set(value);
	}

	/**
	 * Completes this future with the value, unless it is already set or cancelled.
	 * 
	 * @param value
	 *            the value.
	 */
	public void set(T value) {
		complete(value, false);
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		// The latch is counted down only after value and cancelled are written, so get sees the
		// final values.
		done.await();
		return value();
	}

	/**
	 * A timeout of 0 returns at once: the value if set, else a TimeoutException.
	 */
	@Override
	public T get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		if (!done.await(timeout, unit))
			throw new TimeoutException();
		return value();
	}

	/**
	 * Returns the value if set, else null, without blocking.
	 * 
	 * @return the value or null.
	 */
	public T getNow() {
		// Null is also returned when the future is cancelled or set to null, so null cannot tell
		// those cases from unset.
		return value;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// This future runs no task, so the interrupt flag has no effect.
		return complete(null, true);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public boolean isDone() {
		return done.getCount() == 0;
	}

	private boolean complete(T value, boolean cancel) {
		synchronized (this) {
			if (completed)
				return false;
			completed = true;
			this.value = value;
			this.cancelled = cancel;
		}
		// Counted down outside the lock, after the fields are written, so waiters wake to the
		// final state.
		done.countDown();
		return true;
	}

	private T value() {
		if (cancelled)
			throw new CancellationException();
		return value;
	}
}
