/*
 * Callback that receives a single int index per call.
 */
package app.listener;

public interface IndexHandler {
	void handleIndex(final int index);
}
