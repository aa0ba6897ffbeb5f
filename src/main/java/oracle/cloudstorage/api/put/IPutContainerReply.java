package oracle.cloudstorage.api.put;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to a put of a container.
 */
public interface IPutContainerReply extends IReply {
}
