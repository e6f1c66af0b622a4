import com.app.common.cluster.IClusterServerListener;
import com.app.common.cluster.ZkCluster;
import com.app.common.loadbalance.ClientConnectionResult;
import com.app.common.loadbalance.LoadBalanceManager;
import com.app.common.utils.ServerWrapper;
import com.gw.common.utils.IConnectionListener;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the servers quote and quote_sh in cluster SERVER, writes one rule, and prints where
 * requests go. It needs ZooKeeper on 127.0.0.1:2183 (see README.md).
 */
public class Example {
	private static final List<Socket> accepted = new ArrayList<Socket>();

	// Each server opens a plain ServerSocket on its Cluster.Port and keeps what it accepts.
	private static final IClusterServerListener listener = serverInfo -> {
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
	};

	public static void main(String[] args) throws Exception {
		ServerWrapper.Start("quote", "example/quote.properties", listener);
		ServerWrapper.Start("quote_sh", "example/quote_sh.properties", listener);
		// quote goes to quote_sh when topic segment 1, or the field "code", is 60 and four digits.
		ZkCluster.zk.createPersistent("/loadbalance/router", true);
		ZkCluster.zk.writeData("/loadbalance/router", "[{\"servername\":\"quote\",\"servernamedest\":\"quote_sh\",\"subscribeargskey\":\"1\","
				+ "\"requestargskey\":\"code\",\"argstype\":\"regex\",\"argsvalue\":\"60\\\\d{4}\"}]");
		LoadBalanceManager manager = new LoadBalanceManager();
		manager.addClientConnectListener("SERVER.quote_sh", new IConnectionListener() {
			public void onConnected(String serverKey) {
				System.out.println("connected: " + serverKey);
			}

			public void onDisconnected(String serverKey) {
				System.out.println("disconnected: " + serverKey);
			}
		});
		manager.init();
		show(manager, "Router", "quote.600000.tick", null);
		show(manager, "Router", "quote.000001.tick", null);
		show(manager, "Router", "quote", "{\"code\":\"601318\"}");
		show(manager, "Unknown", "quote.600000.tick", null);
		System.out.println("online: SERVER.quote " + manager.getOnlineStatus().isOnline("SERVER.quote") + ", SERVER.quote_sh "
				+ manager.getOnlineStatus().isOnline("SERVER.quote_sh"));
		manager.dispose();
	}

	private static void show(LoadBalanceManager manager, String loadBalanceName, String topic, String content) {
		ClientConnectionResult result = manager.getClientConnection(loadBalanceName, "SERVER.quote", topic, content);
		System.out.println(loadBalanceName + " " + topic + " " + content + " -> " + result.clientConnection.socket.getRemoteSocketAddress());
	}
}
