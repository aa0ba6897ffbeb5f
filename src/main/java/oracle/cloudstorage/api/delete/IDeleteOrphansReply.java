package oracle.cloudstorage.api.delete;

/**
 * The reply to a DELETE of the orphaned stripe segments of a container: a failure is the first
 * request of it that failed.
 */
public interface IDeleteOrphansReply extends IDeleteObjectReply {
}
