/*
 * Fallback strategy registered under "*": it ignores topic and content and returns the client for
 * the given server key, creating and starting it on first use.
 */
package com.app.common.loadbalance;

import com.gw.common.utils.GwClient;

public class NoneLoadBalance extends AbstractLoadBalance {

	public NoneLoadBalance(LoadBalanceManager loadBalanceManager) {
		super(loadBalanceManager);
	}

	@Override
	public String getLoadBalanceName() {
		return "*";
	}

	@Override
	public ClientConnectionResult getClientConnection(String serverKey, String topic, String content) {
		ClientConnectionResult result = new ClientConnectionResult();
		GwClient gwClient = loadBalanceManager.getOrCreateClient(serverKey);
		result.gwClient = gwClient;
		result.clientConnection = gwClient.getClientConnection();
		return result;
	}
}
