/*
 * Holds a response code, a content type and a body, each in a final field set once by the
 * constructor.
 */
package ch.bruker.jac.webserver;

public class HTTPResponse {
    public final String responseCode;
    public final String contentType;
    public final byte[] content;

    public HTTPResponse(final String responseCode, final String contentType, final byte[] content) {
        this.responseCode = responseCode;
        this.contentType = contentType;
        this.content = content;
    }
}
