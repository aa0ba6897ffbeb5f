/*
 * Checks the completion rules of Future: a zero-timeout get before set times out, only the first
 * set counts, and after cancel a later set is ignored and get throws CancellationException.
 */
package oracle.cloudstorage.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

/** Tests {@link Future}. */
public class FutureTest {

	@Test
	public void zeroTimeoutGetBeforeAndAfterSet() throws Exception {
		Future<String> future = new Future<String>();
		try {
			future.get(0, TimeUnit.MILLISECONDS);
			throw new AssertionError("expected TimeoutException");
		} catch (TimeoutException expected) {
		}
		assertNull(future.getNow());
		future.set("a");
		// This second set is ignored, and cancel on a completed future returns false.
		future.set("b");
		assertFalse(future.cancel(true));
		assertEquals("a", future.get(0, TimeUnit.MILLISECONDS));
		assertEquals("a", future.get());
	}

	@Test(expected = CancellationException.class)
	public void zeroTimeoutGetAfterCancel() throws Exception {
		Future<String> future = new Future<String>();
		assertTrue(future.cancel(false));
		future.set("a");
		assertTrue(future.isCancelled() && future.isDone());
		future.get(0, TimeUnit.MILLISECONDS);
	}
}
