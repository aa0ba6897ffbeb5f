package oracle.cloudstorage.api.request.processor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body read from a stream; an absent stream is an empty body.
 */
public class Content implements IContent {

	private InputStream inputStream;
	private final int bufferSize;

	public Content(InputStream inputStream, int bufferSize) {
		// An empty stream stands in for a null one, so the stream this content holds never starts
		// out null.
		this.inputStream = (inputStream == null) ? new ByteArrayInputStream(new byte[0]) : inputStream;
		this.bufferSize = bufferSize;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void wrapInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void prepareForRead() {
		// Buffers only once, so calling this again does not stack a second buffer over the first.
		if (!(inputStream instanceof BufferedInputStream))
			inputStream = new BufferedInputStream(inputStream, bufferSize);
	}

	@Override
	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			// the body was sent or failed already
		}
	}
}
