/*
 * Holds one server's settings: its name, host and port, plus the atts map of configuration keys.
 * ClusterManager.startServer reads the ZooKeeper address from atts and publishes name and
 * host:port under /cluster.
 */
package com.app.common.cluster;

import java.util.HashMap;

public class ServerInfo {
	private String name;
	private int type;
	private String group;
	private String host;
	private int port;
	private HashMap<String, Object> atts;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public HashMap<String, Object> getAtts() {
		return atts;
	}

	public void setAtts(HashMap<String, Object> atts) {
		this.atts = atts;
	}
}
