package com.app.common.utils;

import static org.junit.Assert.assertTrue;

import com.app.common.cluster.IClusterServerListener;
import com.app.common.cluster.ServerInfo;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * A server that keeps the sockets it accepts, and one embedded ZooKeeper for all tests, because
 * ZkCluster connects once per process.
 */
public class TestServer implements IClusterServerListener {
	/**
	 * Zero until the first config call starts ZooKeeper.
	 */
	private static int zkPort;
	public ServerInfo serverInfo;
	public final List<Socket> accepted = new CopyOnWriteArrayList<Socket>();

	@Override
	public void onStart(ServerInfo serverInfo) throws Exception {
		this.serverInfo = serverInfo;
		// The port is bound inside onStart, so a port already in use throws out of the start call.
		ServerSocket serverSocket = new ServerSocket(serverInfo.getPort());
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					accepted.add(serverSocket.accept());
				}
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public static String file(String... lines) throws Exception {
		File file = File.createTempFile("test", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), String.join("\n", lines).getBytes());
		return file.getPath();
	}

	public static synchronized String config(String name, String... lines) throws Exception {
		if (zkPort == 0) {
			File dir = Files.createTempDirectory("zk").toFile();
			// Port 0 lets the OS choose; 100 is the limit on client connections.
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(0, 100);
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			zkPort = factory.getLocalPort();
		}
		return file("Cluster.ClusterName=SERVER", "Cluster.Name=" + name, "Cluster.Type=1", "Cluster.Host=127.0.0.1",
				"Cluster.Zookeeper.Host=127.0.0.1", "Cluster.Zookeeper.port=" + zkPort, String.join("\n", lines));
	}

	public static String freePortLine() throws Exception {
		// Binding port 0 and reading the port back finds one that is free right now.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			return "Cluster.Port=" + serverSocket.getLocalPort();
		}
	}

	public static TestServer start(String name) throws Exception {
		TestServer server = new TestServer();
		ServerWrapper.Start(name, config(name, freePortLine()), server);
		return server;
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart, about ten seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
