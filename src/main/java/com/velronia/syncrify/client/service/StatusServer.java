package com.velronia.syncrify.client.service;

import com.velronia.syncrify.client.StatusCommandHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import app.listener.SocketHandler;
import app.listener.SocketHandlerFactory;
import logging.Logger2;
import session.Level2;

/**
 * The service's status console: accepts connections on the loopback address and serves each on a
 * thread of its own with a StatusCommandHandler.
 */
public final class StatusServer implements Runnable {

	private final ServerSocket serverSocket;
	private final SocketHandlerFactory factory;

	private StatusServer(ServerSocket serverSocket, SocketHandlerFactory factory) {
		this.serverSocket = serverSocket;
		this.factory = factory;
	}

	/**
	 * Opens the TCP port on the loopback address and starts accepting; a port that cannot be
	 * opened is logged.
	 */
	public static void start(int port) {
		try {
			// The socket is bound to the loopback address with a backlog of 50, so only processes
			// on this machine can connect.
			ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			SocketHandlerFactory factory = new SocketHandlerFactory() {
				@Override
				public SocketHandler createHandler(Socket socket) {
					return new StatusCommandHandler(socket, Level2.SERVICE);
				}
			};
			Thread thread = new Thread(new StatusServer(serverSocket, factory), "StatusServer");
			// A daemon thread does not keep the JVM alive once the service has stopped.
			thread.setDaemon(true);
			thread.start();
			Logger2.log(20000, "StatusServer", "Status server listening on " + serverSocket.getLocalSocketAddress());
		} catch (IOException e) {
			Logger2.log(40000, "StatusServer", "Unable to open the status server on port " + port + ". " + e.getMessage());
		}
	}

	@Override
	public void run() {
		// This runs while the socket is open. An accept error is logged and accepting goes on.
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// The thread name carries the client's port, for example StatusSession-51234.
				Thread session = new Thread(factory.createHandler(socket), "StatusSession-" + socket.getPort());
				// Open sessions are daemon threads, so they do not hold up the JVM's exit.
				session.setDaemon(true);
				session.start();
			} catch (IOException e) {
				Logger2.log(40000, this, "Unable to accept a status connection. " + e.getMessage());
			}
		}
	}
}
