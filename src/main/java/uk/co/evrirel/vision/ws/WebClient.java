/*
 * Callback for an asynchronous result: onSuccess receives the value, onError a message.
 */
package uk.co.evrirel.vision.ws;

public interface WebClient<T> {

	public void onSuccess(T result);

	public void onError(String message);

}
