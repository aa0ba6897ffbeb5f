package oracle.cloudstorage.api.request.processor;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a request.
 */
public interface IContent {

	/**
	 * This is the current stream, which is the outermost wrapper once wrapInputStream has been
	 * called.
	 */
	InputStream getInputStream();

	/**
	 * Replaces the stream with one that reads through it, such as a digesting or encrypting one.
	 */
	void wrapInputStream(InputStream inputStream);

	/**
	 * Puts the stream behind a buffer of the content's buffer size, before it is read in parts.
	 */
	void prepareForRead() throws IOException;

	/**
	 * Closes the stream once the body is sent or has failed; a failure to close is ignored.
	 */
	void close();
}
