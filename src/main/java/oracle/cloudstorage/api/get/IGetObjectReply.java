package oracle.cloudstorage.api.get;

import java.io.Closeable;
import java.io.InputStream;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a GET of an object, holding its data until it is closed.
 */
public interface IGetObjectReply extends IReply, Closeable {

	/**
	 * @return the object's data, decrypted where it carries envelope headers; null for a failure
	 */
	InputStream getData();
}
