/*
 * Reads the whole reader into memory at construction, closes it, and gives Content the
 * charset-encoded bytes as an in-memory stream.
 */
package oracle.cloudstorage.api.request.processor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

/**
 * A body of text, encoded with a charset.
 */
public class ReaderContent extends Content {

	public ReaderContent(Reader reader, Charset charset, int bufferSize) {
		super(new ByteArrayInputStream(read(reader, bufferSize).getBytes(charset)), bufferSize);
	}

	private static String read(Reader reader, int bufferSize) {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[bufferSize];
		try {
			// Reads up to bufferSize chars per call until the reader reports -1.
			for (int n; (n = reader.read(buffer)) != -1;)
				text.append(buffer, 0, n);
			reader.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return text.toString();
	}
}
