/*
 * Callback taking an int and an object, one call per entry.
 */
package app.listener;

public interface EntryHandler {
	void handleEntry(final int p0, final Object p1);
}
