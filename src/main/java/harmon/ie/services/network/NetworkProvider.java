/*
 * Contract that performs one network Request and returns its Response, or throws.
 */
package harmon.ie.services.network;

public interface NetworkProvider {
	public Response send(Request request) throws Exception;
}
