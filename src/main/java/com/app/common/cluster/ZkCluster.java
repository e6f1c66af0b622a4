package com.app.common.cluster;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.ZkSerializer;

public class ZkCluster {
	/**
	 * Null until connect is called.
	 */
	public static ZkClient zk;

	/**
	 * Node data is read and written as UTF-8 text, so data written by any ZooKeeper client can be
	 * read.
	 */
	private static final ZkSerializer textSerializer = new ZkSerializer() {
		@Override
		public byte[] serialize(Object data) {
			return String.valueOf(data).getBytes(StandardCharsets.UTF_8);
		}

		@Override
		public Object deserialize(byte[] bytes) {
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		}
	};

	/**
	 * Connects once per process. Later calls keep the first connection.
	 */
	public static synchronized void connect(String zkServers) {
		if (zk == null) {
			zk = new ZkClient(zkServers, 30000, 30000, textSerializer);
		}
	}
}
