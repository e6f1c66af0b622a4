package com.app.common.cluster;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterManager {
	private static ConcurrentHashMap<String, IClusterServerListener> chmServerListener = new ConcurrentHashMap<String, IClusterServerListener>();

	/**
	 * One listener per cluster name, so a later one replaces an earlier one.
	 */
	public static void addServerListener(String clusterName, IClusterServerListener serverListener) {
		chmServerListener.put(clusterName, serverListener);
	}

	/**
	 * Starts the server through its cluster's listener, then registers it as the ephemeral node
	 * /cluster/{clusterName}.{name} holding "host:port". The node's name is the server key that
	 * clients connect with.
	 */
	public static void startServer(String clusterName, ServerInfo serverInfo) throws Exception {
		HashMap<String, Object> atts = serverInfo.getAtts();
		ZkCluster.connect(atts.get("Cluster.Zookeeper.Host") + ":" + atts.get("Cluster.Zookeeper.port"));
		chmServerListener.get(clusterName).onStart(serverInfo);
		String path = "/cluster/" + clusterName + "." + serverInfo.getName();
		ZkCluster.zk.createPersistent("/cluster", true);
		// A node left by an earlier run, whose session has not expired yet, is replaced.
		ZkCluster.zk.delete(path);
		ZkCluster.zk.createEphemeral(path, serverInfo.getHost() + ":" + serverInfo.getPort());
	}
}
