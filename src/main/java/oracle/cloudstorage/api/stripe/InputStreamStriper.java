package oracle.cloudstorage.api.stripe;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Deals a stream out to processors {@code width} bytes at a time, round robin: bytes [0, width) to
 * processor 0, [width, 2 * width) to processor 1 and so on, wrapping back to processor 0 after the
 * last. Each processor runs as one task on the executor, reading its stripes in order from a
 * bounded in-memory pipe; the executor must be able to run all the processors at once.
 */
public class InputStreamStriper<T> {

	private final ExecutorService executor;
	private final InputStream in;
	private final int width;
	private final int bufferSize;
	private final List<Processor<T>> processors;

	/**
	 * Constructs a striper.
	 * 
	 * @param executor
	 *            runs the processors.
	 * @param in
	 *            the source; it is read but not closed.
	 * @param width
	 *            the number of bytes dealt to a processor at a time.
	 * @param bufferSize
	 *            the size of the read buffer and the capacity of each processor's pipe.
	 * @param processors
	 *            the processors, one per segment.
	 */
	@SafeVarargs
	public InputStreamStriper(ExecutorService executor, InputStream in, int width, int bufferSize,
			Processor<T>... processors) {
		this.executor = executor;
		this.in = in;
		this.width = width;
		this.bufferSize = bufferSize;
		// List.of copies the array and rejects a null processor.
		this.processors = List.of(processors);
	}

	/**
	 * Starts the processors, deals the whole source out to them, then ends their streams. It does
	 * not wait for the processors to finish. If reading the source or writing to a pipe fails,
	 * all processors are cancelled and the exception is rethrown.
	 * 
	 * @throws IOException
	 *             if reading the source fails.
	 * @throws InterruptedException
	 *             if interrupted while waiting for a processor to take data.
	 */
	public void segment() throws IOException, InterruptedException {
		byte[] buffer = new byte[bufferSize];
		int segment = 0;
		// left is the number of bytes still owed to the current segment before the next segment's
		// turn.
		int left = width;
		try {
			// Every processor starts before anything is written, because a write to a full pipe
			// blocks until its reader drains it.
			for (Processor<T> processor : processors)
				processor.start(executor, bufferSize);
			int n;
			while ((n = in.read(buffer)) != -1) {
				for (int off = 0; off < n;) {
					// A read can end inside a stripe or span several. With width 4 and a 10-byte
					// first read, segments 0, 1 and 2 get 4, 4 and 2 bytes, and left is then 2.
					int len = Math.min(n - off, left);
					processors.get(segment).pipe.write(buffer, off, len);
					off += len;
					left -= len;
					if (left == 0) {
						// Wraps from the last processor back to processor 0.
						segment = (segment + 1) % processors.size();
						left = width;
					}
				}
			}
		} catch (Throwable t) {
			for (Processor<T> processor : processors)
				processor.cancel();
			throw t;
		}
		// Each pipe is ended only after the whole source is written, so a reader sees -1 only
		// after its last stripe.
		for (Processor<T> processor : processors)
			processor.pipe.end();
	}

	/**
	 * Waits for a processor to finish and returns its result.
	 * 
	 * @param segment
	 *            the processor index.
	 * @return the result, or null if the processor threw or was cancelled.
	 * @throws InterruptedException
	 *             if interrupted while waiting.
	 */
	public T getResult(int segment) throws InterruptedException {
		try {
			// Blocks until that processor's task ends.
			return processors.get(segment).task.get();
		} catch (ExecutionException | CancellationException e) {
			return null;
		}
	}

	/**
	 * Waits for all processors to finish and throws the first exception a processor threw, with
	 * the others added as suppressed. An interrupt while waiting is kept for after the wait.
	 * 
	 * @throws ExecutionException
	 *             if any processor threw, with that exception as its cause.
	 */
	public void throwConcurrentException() throws ExecutionException {
		ExecutionException first = null;
		boolean interrupted = false;
		for (Processor<T> processor : processors) {
			// After an interrupt, waits again on the same processor, so every task has ended
			// before this returns.
			while (true) {
				try {
					processor.task.get();
				} catch (InterruptedException e) {
					interrupted = true;
					continue;
				} catch (CancellationException e) {
				} catch (ExecutionException e) {
					// Only the first failure is wrapped. Later failures are added to it as
					// suppressed exceptions, and cancelled processors add nothing.
					if (first == null)
						first = new ExecutionException(e.getCause());
					else
						first.addSuppressed(e.getCause());
				}
				break;
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		if (first != null)
			throw first;
	}

	/**
	 * Processes the stream of the stripes dealt to one segment.
	 */
	public static abstract class Processor<T> {

		/**
		 * Volatile because cancel can run on a thread other than the one that called start.
		 */
		private volatile Pipe pipe;
		private volatile Future<T> task;

		/**
		 * Processes the segment; called once on the executor. The returned value is the
		 * processor's result.
		 * 
		 * @param segment
		 *            the stripes dealt to this processor, then end of stream.
		 * @return the result.
		 * @throws Exception
		 *             kept as the processor's failure; the result is then null.
		 */
		protected abstract T processSegment(InputStream segment) throws Exception;

		/**
		 * Stops the processor: closes its stream, so writes to it are dropped and reads fail, and
		 * cancels its task.
		 */
		public void cancel() {
			// Read once into a local, so the check and the use see the same pipe.
			Pipe pipe = this.pipe;
			if (pipe != null)
				pipe.close();
			Future<T> task = this.task;
			if (task != null)
				task.cancel(true);
		}

		private void start(ExecutorService executor, int capacity) {
			// The task uses this local pipe, not the field, so it reads only the pipe that was
			// made for it.
			Pipe pipe = new Pipe(capacity);
			this.pipe = pipe;
			this.task = executor.submit(() -> {
				try {
					return processSegment(pipe);
				} finally {
					// lets the striper drop the rest instead of blocking on a full pipe
					pipe.close();
				}
			});
		}
	}

	/**
	 * A bounded in-memory pipe over a ring buffer. The writer blocks while it is full; once the
	 * reader side is closed, writes are dropped; after the writer ends it, the reader gets -1 once
	 * the buffered data is read.
	 */
	private static final class Pipe extends InputStream {

		private final byte[] buffer;
		/**
		 * head is where the next read starts. count bytes follow it, wrapping at the end of the
		 * array.
		 */
		private int head = 0;
		private int count = 0;
		private boolean ended = false;
		private boolean closed = false;

		Pipe(int capacity) {
			buffer = new byte[capacity];
		}

		synchronized void write(byte[] b, int off, int len) throws InterruptedException {
			while (len > 0) {
				// Waits while the pipe is full. A close by the reader wakes the writer, so it does
				// not wait forever.
				while (count == buffer.length && !closed)
					wait();
				// Once the pipe is closed, the rest of this write is dropped without error.
				if (closed)
					return;
				int tail = (head + count) % buffer.length;
				// Copies only up to the free space or the end of the array, and the loop carries
				// the rest on from index 0. With capacity 8, head 6 and count 1, tail is 7 and n
				// is at most 1.
				int n = Math.min(len, Math.min(buffer.length - count, buffer.length - tail));
				System.arraycopy(b, off, buffer, tail, n);
				count += n;
				off += n;
				len -= n;
				// Wakes a reader waiting on an empty pipe.
				notifyAll();
			}
		}

		synchronized void end() {
			ended = true;
			notifyAll();
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// Masked to 0..255, so a byte of 0xff is not mistaken for -1, the end of the stream.
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			// Waits until data arrives, the writer ends the pipe, or the reader side closes.
			while (count == 0 && !ended && !closed) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("interrupted while reading stripe");
				}
			}
			// Closed is checked before the data, so a closed pipe fails a read even though data
			// was buffered. close drops that data anyway.
			if (closed)
				throw new IOException("stripe stream closed");
			// A zero-length read returns 0, even at the end of the stream.
			if (len == 0)
				return 0;
			// count can be 0 here only after the writer has ended the pipe, so this is the end of
			// the stream.
			if (count == 0)
				return -1;
			// Stops at the end of the array. The next read goes on from index 0.
			int n = Math.min(len, Math.min(count, buffer.length - head));
			System.arraycopy(buffer, head, b, off, n);
			head = (head + n) % buffer.length;
			count -= n;
			// Wakes a writer waiting on a full pipe.
			notifyAll();
			return n;
		}

		@Override
		public synchronized int available() {
			return count;
		}

		@Override
		public synchronized void close() {
			closed = true;
			// Buffered data is discarded. A writer that sees closed drops its writes instead of
			// waiting for space.
			count = 0;
			notifyAll();
		}
	}
}
