package oracle.cloudstorage.api.auth;

import oracle.cloudstorage.api.IReply;

/**
 * The reply to an authentication; a successful one carries the token.
 */
public interface IAuthReply extends IReply {
}
