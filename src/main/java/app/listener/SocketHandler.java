package app.listener;

/**
 * Serves one accepted socket connection; a server runs each handler on a thread of its own.
 */
public interface SocketHandler extends Runnable {
}
