/*
 * Callback that receives a single message string per call.
 */
package app.listener;

public interface StringHandler {
	void handleString(final String message);
}
