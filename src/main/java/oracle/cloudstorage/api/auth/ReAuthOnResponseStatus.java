package oracle.cloudstorage.api.auth;

import java.util.Arrays;
import java.util.List;

import oracle.cloudstorage.api.http.Status;

/**
 * Keeps a session alive: a reply with one of these statuses makes the session authenticate again
 * and send the request once more.
 */
public class ReAuthOnResponseStatus {

	private final List<Status> statuses;

	public ReAuthOnResponseStatus(Status... statuses) {
		// With no statuses, matches is always false. A duplicate status changes nothing.
		this.statuses = Arrays.asList(statuses);
	}

	public boolean matches(int statusCode) {
		return statuses.contains(Status.fromStatusCode(statusCode));
	}
}
