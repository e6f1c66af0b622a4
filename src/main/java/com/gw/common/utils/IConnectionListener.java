/*
 * Callbacks GwClient fires on each connect and disconnect, with the key.
 */
package com.gw.common.utils;

public interface IConnectionListener {
	void onConnected(String serverKey);

	void onDisconnected(String serverKey);
}
