package com.app.common.cluster;

public interface IClusterServerListener {
	/**
	 * Called when the server joins its cluster, so that it starts serving on serverInfo's port.
	 */
	void onStart(ServerInfo serverInfo) throws Exception;
}
