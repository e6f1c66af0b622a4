/*
 * Registers load-balance strategies by name, keeps one GwClient per server key, and sends
 * connection requests to a strategy. The constructor registers the "Router" and "*" strategies,
 * and init and dispose then run across every registered one. getClientConnection asks the named
 * strategy first. If that name is unknown or the strategy returns null, it falls back to "*",
 * which always returns the client for the key itself. Clients are created on first request,
 * started once and share one OnlineStatus.
 */
package com.app.common.loadbalance;

import com.gw.common.utils.GwClient;
import com.gw.common.utils.IConnectionListener;
import com.gw.common.utils.OnlineStatus;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoadBalanceManager {
	/**
	 * Keyed by getLoadBalanceName, so a later strategy with the same name replaces the earlier
	 * one.
	 */
	private ConcurrentHashMap<String, ILoadBalance> chmLoadBalance = new ConcurrentHashMap<String, ILoadBalance>();
	private final Hashtable<String, GwClient> htClients = new Hashtable<String, GwClient>();
	private final OnlineStatus onlineStatus = new OnlineStatus();

	private final Hashtable<String, HashSet<IConnectionListener>> htClientConnectListener = new Hashtable<String, HashSet<IConnectionListener>>();

	public LoadBalanceManager() {
		// 所有的负载均衡实例都在这里添加
		addLoadBalance(new RouterLoadBalance(this));
		addLoadBalance(new NoneLoadBalance(this));
	}

	public void init() {
		for (Map.Entry<String, ILoadBalance> entry : chmLoadBalance.entrySet()) {
			entry.getValue().init();
		}
	}

	public OnlineStatus getOnlineStatus() {
		return this.onlineStatus;
	}

	/**
	 * Only the first listener for a key creates the set and asks for the client; later listeners
	 * are just added to the stored set. If a client for the key already exists, getOrCreateClient
	 * returns it without attaching the listeners.
	 */
	public synchronized void addClientConnectListener(String serverKey, IConnectionListener cedaClientConnectListener) {
		HashSet<IConnectionListener> listeners = htClientConnectListener.get(serverKey);
		if (listeners == null) {
			listeners = new HashSet<IConnectionListener>();
			listeners.add(cedaClientConnectListener);
			htClientConnectListener.put(serverKey, listeners);
			getOrCreateClient(serverKey, listeners);
		} else {
			listeners.add(cedaClientConnectListener);
		}
	}

	public void addLoadBalance(ILoadBalance loadBalance) {
		chmLoadBalance.put(loadBalance.getLoadBalanceName(), loadBalance);
	}

	public GwClient getOrCreateClient(String serverKey, String... serverName) {
		GwClient cc = htClients.get(serverKey);
		if (cc == null) {
			// The second lookup under the lock stops two threads from each creating and starting a
			// client for the same key.
			synchronized (htClients) {
				cc = htClients.get(serverKey);
				if (cc == null) {
					cc = new GwClient(serverKey, false, serverName);
					cc.setOnlineStatus(onlineStatus);
					htClients.put(serverKey, cc);
					cc.start();
				}
			}
		}
		return cc;
	}

	public GwClient getOrCreateClient(String serverKey, HashSet<IConnectionListener> cedaClientConnectListeners, String... serverName) {
		GwClient cc = htClients.get(serverKey);
		if (cc == null) {
			synchronized (htClients) {
				cc = htClients.get(serverKey);
				if (cc == null) {
					cc = new GwClient(serverKey, false, serverName);
					cc.setConnectionListeners(cedaClientConnectListeners);
					cc.setOnlineStatus(onlineStatus);
					htClients.put(serverKey, cc);
					cc.start();
				}
			}
		}
		return cc;
	}

	public ClientConnectionResult getClientConnection(String loadBalanceName, String serverKey, String topic, String content) {
		ClientConnectionResult cc = null;
		ILoadBalance lb = chmLoadBalance.get(loadBalanceName);
		if (lb != null) {
			cc = lb.getClientConnection(serverKey, topic, content);
		}
		if (cc == null) {
			// Also reached when the key is valid but the named strategy found no route, such as
			// Router with no matching rule.
			lb = chmLoadBalance.get("*");
			cc = lb.getClientConnection(serverKey, topic, content);
		}
		return cc;
	}

	public void dispose() {
		// Clients are disposed before the strategies, and an exception from one client is
		// swallowed so the rest are still disposed.
		for (GwClient item : htClients.values()) {
			try {
				item.dispose();
			} catch (Exception e) {
			}
		}
		htClients.clear();
		for (Map.Entry<String, ILoadBalance> entry : chmLoadBalance.entrySet()) {
			entry.getValue().dispose();
		}
	}
}
