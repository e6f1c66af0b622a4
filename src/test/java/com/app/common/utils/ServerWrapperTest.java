/*
 * Starts servers through ServerWrapper with configs from TestServer, then checks their ZooKeeper
 * registration and database setup. All configs point at one embedded ZooKeeper, and each start
 * gets a fresh free port.
 */
package com.app.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.app.common.cluster.ZkCluster;
import com.app.common.db.DBUtils;

import java.sql.Connection;

import org.junit.Test;

public class ServerWrapperTest {
	@Test
	public void startRegistersTheServer() throws Exception {
		TestServer server = TestServer.start("wrapper");
		assertEquals("wrapper", server.serverInfo.getName());
		// The node holds host:port, with the host taken from Cluster.Host=127.0.0.1.
		assertEquals("127.0.0.1:" + server.serverInfo.getPort(), ZkCluster.zk.readData("/cluster/SERVER.wrapper"));
		// A restart replaces the node that the earlier run left.
		server = TestServer.start("wrapper");
		// The second start has a new port, so a match shows the node was rewritten.
		assertEquals("127.0.0.1:" + server.serverInfo.getPort(), ZkCluster.zk.readData("/cluster/SERVER.wrapper"));
		String noPort = TestServer.config("noport");
		// The noport config has no Cluster.Port line, and Start is expected to throw.
		assertThrows(Exception.class, () -> ServerWrapper.Start("noport", noPort, new TestServer()));
	}

	@Test
	public void startDBChecksTheDatabaseFirst() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after the check connection
		// closes.
		String db = TestServer.file("url=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1", "user=sa", "password=");
		ServerWrapper.StartDB("db", TestServer.config("db", TestServer.freePortLine(), "Cluster.DB.Name=main", "Cluster.DB.Config=" + db), new TestServer());
		try (Connection connection = DBUtils.getConnection("main")) {
			assertTrue(connection.isValid(1));
		}
		String bad = TestServer.config("baddb", TestServer.freePortLine(), "Cluster.DB.Name=bad", "Cluster.DB.Config=" + TestServer.file("url=jdbc:none:test"));
		assertThrows(Exception.class, () -> ServerWrapper.StartDB("baddb", bad, new TestServer()));
		// A failed database check leaves no /cluster node behind.
		assertFalse(ZkCluster.zk.exists("/cluster/SERVER.baddb"));
	}
}
