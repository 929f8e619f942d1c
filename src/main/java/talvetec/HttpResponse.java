/*
 * Holds one HTTP exchange's status, content type and body; HttpRequest.execute fills it and
 * PassportApi reads status and body.
 */
package talvetec;

public final class HttpResponse {

	private byte[] body = null;
	private String contentType = null;
	/**
	 * Stays -1 until execute sets the real code.
	 */
	private int statusCode = -1;
	
	public final byte[] getBody() {
		return this.body;
	}
	public final String getContentType() {
		return this.contentType;
	}
	public final int getStatusCode() {
		return this.statusCode;
	}
	public final void setStatusCode(int statusCode) {
		this.statusCode =statusCode;
	}
	public final void setBody(byte[] body) {
		this.body =body;
	}
	public final void setContentType(String contentType) {
		this.contentType =contentType;
	}
}
