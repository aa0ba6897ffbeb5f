package oracle.cloudstorage.api.delete;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a DELETE of an object.
 */
public interface IDeleteObjectReply extends IReply {
}
