package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a put of an archive: the status is the one the service gives for the unpacking,
 * and the message its summary of the objects created and the errors.
 */
public interface IExtractArchiveReply extends IReply {
}
