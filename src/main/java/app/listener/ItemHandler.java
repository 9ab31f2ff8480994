/*
 * Callback that receives one QueueItem at a time.
 */
package app.listener;

import util.QueueItem;

public interface ItemHandler {
	void handleItem(final QueueItem item);
}
