// Stand-in for the Dropbox API v1 client (com.dropbox.client2; the v1 service is gone):
// an error answer: the status code and its message.
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	public static final int _400_BAD_REQUEST = 400;
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _406_NOT_ACCEPTABLE = 406;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	/** The text of an error answer: error for the log, userError (may be null) for the user. */
	public static class Body {
		public final String error;
		public final String userError;

		Body(String error, String userError) {
			this.error = error;
			this.userError = userError;
		}
	}

	public final int error;
	public final Body body;

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		this.body = new Body(message, null);
	}
}
