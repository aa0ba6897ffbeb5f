/*
 * Adds the object's data stream to a plain reply. Closing the reply closes that stream. A null
 * stream, as a failed GET carries, makes close do nothing.
 */
package oracle.cloudstorage.api.get;

import java.io.IOException;
import java.io.InputStream;

import oracle.cloudstorage.api.IReply;
import oracle.cloudstorage.api.header.Map;
import oracle.cloudstorage.api.request.processor.Reply;

public class GetObjectReply extends Reply implements IGetObjectReply {

	private final InputStream data;

	public GetObjectReply(Map headers, int statusCode, String message, IReply.Context context, InputStream data) {
		super(headers, statusCode, message, context);
		this.data = data;
	}

	@Override
	public InputStream getData() {
		return data;
	}

	@Override
	public void close() throws IOException {
		if (data != null)
			data.close();
	}
}
