package oracle.cloud.storage.model;

import com.sun.jersey.multipart.BodyPart;
import com.sun.jersey.multipart.BodyPartEntity;
import com.sun.jersey.multipart.MultiPart;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents an Input stream which reads multiple streams.
 */
public class StorageInputMultistream extends StorageInputStream {
    private final List<BodyPart> parts;
    private  int entity;

    public StorageInputMultistream(MultiPart m, HashMap<String, String> customMetadata) {
        // Starts on part 0, so a MultiPart with no body parts makes this throw.
        super(((BodyPartEntity) m.getBodyParts().get(0).getEntity()).getInputStream(), customMetadata);
        this.parts = m.getBodyParts();   
        this.entity = 0;     
    }

    @Override
    public int read() throws IOException {
        int in = this.is.read();
        // At the end of a part, moves on to the next one, past any empty ones; -1 is returned only
        // after the last part is used up.
        while (in == -1 && entity < parts.size() - 1) {
            BodyPartEntity b = (BodyPartEntity) parts.get(++entity).getEntity();
            this.is = b.getInputStream();
            in = is.read();
        }
        return in;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int in = this.is.read(b, off, len);
        while (in == -1 && entity < parts.size() - 1) {
            BodyPartEntity part = (BodyPartEntity) parts.get(++entity).getEntity();
            this.is = part.getInputStream();
            // A short read never spans parts; each call reads from one part only.
            in = is.read(b, off, len);
        }
        return in;
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed through the overridden three-argument read, so it also moves across parts.
        return read(b, 0, b.length);
    }
}
