/*
 * Each step interface exposes only the next allowed call, so the compiler enforces the order.
 * Header extends Container, which makes headers optional.
 */
package oracle.cloudstorage.api.get;

import java.util.Map;

import oracle.cloudstorage.api.IRequestBuilder;
import oracle.cloudstorage.api.retry.RetryException;

/**
 * Builds a GET of an object: {@code get().header(map).container(c).object(o).send()}.
 */
public interface IGetRequestBuilder extends IRequestBuilder {

	interface Header extends Container {
		Header header(Iterable<Map.Entry<String, String>> headerProvider);
	}

	interface Container {
		Object container(String containerId);
	}

	interface Object {
		Send object(String objectId);
	}

	interface Send {
		IGetObjectReply send() throws RetryException, InterruptedException;
	}
}
