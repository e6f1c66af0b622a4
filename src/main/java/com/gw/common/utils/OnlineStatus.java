package com.gw.common.utils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether each server key's client is connected. One instance is shared by the clients of a
 * LoadBalanceManager.
 */
public class OnlineStatus {
	private final ConcurrentHashMap<String, Boolean> chmOnline = new ConcurrentHashMap<String, Boolean>();

	public void setOnline(String serverKey, boolean online) {
		chmOnline.put(serverKey, online);
	}

	public boolean isOnline(String serverKey) {
		return Boolean.TRUE.equals(chmOnline.get(serverKey));
	}
}
