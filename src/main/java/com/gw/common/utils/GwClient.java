/*
 * Connects once during start, then a daemon watcher thread alternates between two states. It
 * blocks on the socket until the stream ends, or it sleeps a second and retries while no
 * connection exists. connect, disconnect and dispose share this object's lock, and each change of
 * state first updates the shared OnlineStatus and then tells every listener. setOnlineStatus must
 * be called before start, because the first successful connect uses it.
 */
package com.gw.common.utils;

import com.app.common.cluster.ZkCluster;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;

/**
 * Keeps one TCP connection to the server registered under /cluster/{serverKey} as "host:port".
 * While the connection is down, it tries again every second.
 */
public class GwClient {
	public static class ClientConnection {
		public Socket socket;
	}

	private final String serverKey;
	private OnlineStatus onlineStatus;
	private HashSet<IConnectionListener> connectionListeners = new HashSet<IConnectionListener>();
	/**
	 * Volatile, so the watcher and callers of getClientConnection see the latest connection
	 * without taking the lock.
	 */
	private volatile ClientConnection clientConnection;
	private volatile boolean isDisposed = false;
	private Thread thread;

	/**
	 * No caller uses the boolean or serverName.
	 */
	public GwClient(String serverKey, boolean reserved, String... serverName) {
		this.serverKey = serverKey;
	}

	public void setOnlineStatus(OnlineStatus onlineStatus) {
		this.onlineStatus = onlineStatus;
	}

	public void setConnectionListeners(HashSet<IConnectionListener> connectionListeners) {
		this.connectionListeners = connectionListeners;
	}

	/**
	 * Null while offline.
	 */
	public ClientConnection getClientConnection() {
		return clientConnection;
	}

	/**
	 * The first attempt is made before this returns.
	 */
	public void start() {
		connect();
		thread = new Thread(new Runnable() {
			public void run() {
				watch();
			}
		}, "GwClient-" + serverKey);
		thread.setDaemon(true);
		thread.start();
	}

	private void watch() {
		while (!isDisposed) {
			// The field is read once into cc, so a concurrent disconnect that sets it to null
			// cannot break the read loop.
			ClientConnection cc = clientConnection;
			if (cc != null) {
				try {
					// The server sends nothing here; the read ends when it closes its side.
					while (cc.socket.getInputStream().read() >= 0) {
					}
				} catch (IOException e) {
				}
				// Reached on end of stream or any I/O error, including the close that dispose
				// does, so the watcher always drops the connection before it retries.
				disconnect();
			} else {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// dispose interrupts the sleep, and that ends the thread.
					return;
				}
				connect();
			}
		}
	}

	private synchronized void connect() {
		// With no ZooKeeper connection yet the attempt is skipped, and the watcher tries again a
		// second later.
		if (isDisposed || ZkCluster.zk == null) {
			return;
		}
		// The true flag makes a missing node give null instead of an exception, so an unregistered
		// server only means no connection yet.
		String address = ZkCluster.zk.readData("/cluster/" + serverKey, true);
		if (address == null) {
			return;
		}
		int index = address.lastIndexOf(':');
		try {
			ClientConnection cc = new ClientConnection();
			cc.socket = new Socket(address.substring(0, index), Integer.parseInt(address.substring(index + 1)));
			// Set only after the socket is open, so a failed attempt leaves the field null and the
			// watcher retries.
			clientConnection = cc;
			setOnline(true);
		} catch (IOException e) {
		}
	}

	private synchronized void disconnect() {
		if (clientConnection != null) {
			try {
				clientConnection.socket.close();
			} catch (IOException e) {
			}
			clientConnection = null;
			setOnline(false);
		}
	}

	/**
	 * Runs under the caller's lock, so the status update and the listener calls for one change
	 * finish before the next change starts.
	 */
	private void setOnline(boolean online) {
		onlineStatus.setOnline(serverKey, online);
		for (IConnectionListener listener : connectionListeners) {
			if (online) {
				listener.onConnected(serverKey);
			} else {
				listener.onDisconnected(serverKey);
			}
		}
	}

	public synchronized void dispose() {
		isDisposed = true;
		disconnect();
		// disconnect has already closed the socket, which ends a blocking read; the interrupt ends
		// a sleep.
		thread.interrupt();
	}
}
