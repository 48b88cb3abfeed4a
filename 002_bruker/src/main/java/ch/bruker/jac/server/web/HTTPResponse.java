/*
 * Holds a response code, content type and body bytes, all fixed at construction.
 */
package ch.bruker.jac.server.web;

public class HTTPResponse
{
	public final String responseCode;
	public final String contentType;
	public final byte[] content;

	public HTTPResponse(String responseCode, String contentType, byte[] content)
	{
		this.responseCode = responseCode;
		this.contentType = contentType;
		this.content = content;
	}
}
