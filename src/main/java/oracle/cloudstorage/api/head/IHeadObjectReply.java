package oracle.cloudstorage.api.head;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a HEAD of an object: its headers.
 */
public interface IHeadObjectReply extends IReply {
}
