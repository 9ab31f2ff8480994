/*
 * Factory that builds a SocketHandler for a given socket.
 */
package app.listener;

import java.net.Socket;

public interface SocketHandlerFactory {
	SocketHandler createHandler(final Socket socket);
}
