/*
 * Runs LoadBalanceManager against two real servers, quote and quote_sh, registered in the embedded
 * ZooKeeper, and checks which server's port each request reaches. Rules go to /loadbalance/router
 * as JSON, written with single quotes that are swapped for double quotes. manager() writes the
 * default rules before each manager starts, so every test begins from the same rules.
 * RouterLoadBalance.period is shortened so that tests wait only a few periods for rules written at
 * run time.
 */
package com.app.common.loadbalance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.common.cluster.ZkCluster;
import com.app.common.utils.TestServer;
import com.gw.common.utils.IConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadBalanceManagerTest {
	// quote goes to quote_sh when topic segment 1, or the field "code", is 60 and four digits. The
	// first rule's type has no validator, so it is skipped.
	private static final String RULES = "[{'servername':'quote','servernamedest':'quote_sh','subscribeargskey':'1','argstype':'none','argsvalue':'.*'},"
			+ "{'servername':'quote','servernamedest':'quote_sh','subscribeargskey':'1','requestargskey':'code','argstype':'regex','argsvalue':'60\\\\d{4}'}]";
	private static TestServer quote;
	private static TestServer quoteSh;

	@BeforeClass
	public static void startServers() throws Exception {
		RouterLoadBalance.period = 200;
		quote = TestServer.start("quote");
		quoteSh = TestServer.start("quote_sh");
		ZkCluster.zk.createPersistent("/loadbalance/router", true);
	}

	private static void writeRules(String rules) {
		// A null rules string writes a node with no data, which rulesChangeAtRunTime relies on.
		ZkCluster.zk.writeData("/loadbalance/router", rules == null ? null : rules.replace('\'', '"'));
	}

	private static LoadBalanceManager manager() {
		writeRules(RULES);
		LoadBalanceManager manager = new LoadBalanceManager();
		manager.init();
		return manager;
	}

	private static int portOf(LoadBalanceManager manager, String loadBalanceName, String topic, String content) {
		ClientConnectionResult result = manager.getClientConnection(loadBalanceName, "SERVER.quote", topic, content);
		// Also checks that the result carries the connection its client holds right now, not an
		// older one.
		assertEquals(result.gwClient.getClientConnection(), result.clientConnection);
		// getPort is the remote port, so it tells which TestServer answered.
		return result.clientConnection.socket.getPort();
	}

	@Test
	public void routeByRule() {
		LoadBalanceManager manager = manager();
		// Segment 1 of quote.600000.tick is 600000, which is 60 followed by four digits, so the
		// regex rule sends the request to quote_sh.
		assertEquals(quoteSh.serverInfo.getPort(), portOf(manager, "Router", "quote.600000.tick", null));
		// Here the field code, 601318, matches the same pattern.
		assertEquals(quoteSh.serverInfo.getPort(), portOf(manager, "Router", "quote", "{'code':'601318'}"));
		// Rules with no topic index still route on content, and topics fall back.
		writeRules(RULES.replace("'subscribeargskey':'1',", ""));
		// loadRouter is called directly, so the edited rules apply without waiting for a timed
		// reload.
		new RouterLoadBalance(manager).loadRouter();
		assertEquals(quoteSh.serverInfo.getPort(), portOf(manager, "Router", "quote", "{'code':'601318'}"));
		assertEquals(quote.serverInfo.getPort(), portOf(manager, "Router", "quote.600000.tick", null));
		manager.dispose();
	}

	@Test
	public void fallBack() {
		LoadBalanceManager manager = manager();
		// 000001 fails the pattern, so the request stays on SERVER.quote.
		assertEquals(quote.serverInfo.getPort(), portOf(manager, "Router", "quote.000001.tick", null));
		// With content, the topic is not read.
		assertEquals(quote.serverInfo.getPort(), portOf(manager, "Router", "quote.600000.tick", "{'code':'000001'}"));
		// A strategy name that is not known also ends at SERVER.quote.
		assertEquals(quote.serverInfo.getPort(), portOf(manager, "Unknown", "quote.600000.tick", null));
		manager.dispose();
	}

	@Test
	public void rulesChangeAtRunTime() throws Exception {
		LoadBalanceManager manager = manager();
		// Replacing 60 with 00 gives the pattern 00 followed by four digits, so 000001 matches and
		// should move to quote_sh once the rules reload.
		writeRules(RULES.replace("60", "00"));
		// await polls, because the reload happens on its own schedule.
		TestServer.await(() -> portOf(manager, "Router", "quote.000001.tick", null) == quoteSh.serverInfo.getPort());
		// A node holding no data keeps the previous rules.
		writeRules(null);
		// Three periods give the reload several chances to run before the check that nothing
		// changed.
		Thread.sleep(3 * RouterLoadBalance.period);
		assertEquals(quoteSh.serverInfo.getPort(), portOf(manager, "Router", "quote.000001.tick", null));
		manager.dispose();
	}

	@Test
	public void ownStrategyReplacesTheSameName() {
		LoadBalanceManager manager = manager();
		// The anonymous strategy uses the name Router and sends every request to SERVER.quote_sh,
		// whatever key was asked for.
		manager.addLoadBalance(new NoneLoadBalance(manager) {
			@Override
			public String getLoadBalanceName() {
				return "Router";
			}

			@Override
			public ClientConnectionResult getClientConnection(String serverKey, String topic, String content) {
				return super.getClientConnection("SERVER.quote_sh", topic, content);
			}
		});
		assertEquals(quoteSh.serverInfo.getPort(), portOf(manager, "Router", "quote.000001.tick", null));
		manager.dispose();
	}

	private static class Events implements IConnectionListener {
		final List<String> events = new CopyOnWriteArrayList<String>();

		@Override
		public void onConnected(String serverKey) {
			events.add("connected " + serverKey);
		}

		@Override
		public void onDisconnected(String serverKey) {
			events.add("disconnected " + serverKey);
		}
	}

	@Test
	public void connectionEvents() throws Exception {
		// init is not called: adding a listener alone is enough for the manager to track this key,
		// as the checks below show.
		LoadBalanceManager manager = new LoadBalanceManager();
		Events listener = new Events();
		manager.addClientConnectListener("SERVER.events", listener);
		// Offline at first, because no server is registered under SERVER.events yet.
		assertFalse(manager.getOnlineStatus().isOnline("SERVER.events"));
		TestServer server = TestServer.start("events");
		TestServer.await(() -> manager.getOnlineStatus().isOnline("SERVER.events"));
		// The server closes its side, and the client connects again.
		server.accepted.get(0).close();
		// Three events: the first connect, the disconnect when the client reads end of stream, and
		// the reconnect.
		TestServer.await(() -> listener.events.size() == 3);
		assertEquals("[connected SERVER.events, disconnected SERVER.events, connected SERVER.events]", listener.events.toString());
		assertTrue(manager.getOnlineStatus().isOnline("SERVER.events"));
		manager.dispose();
	}

	@Test
	public void disposeClosesEveryClient() {
		LoadBalanceManager manager = new LoadBalanceManager();
		Events listener = new Events();
		manager.addClientConnectListener("SERVER.quote", listener);
		manager.addClientConnectListener("SERVER.quote_sh", listener);
		// quote and quote_sh were started in startServers, so each added listener saw a connect,
		// and dispose adds one disconnect each, four in all.
		manager.dispose();
		// Both connected, then both told.
		assertEquals(4, listener.events.size());
		assertFalse(manager.getOnlineStatus().isOnline("SERVER.quote") || manager.getOnlineStatus().isOnline("SERVER.quote_sh"));
	}
}
