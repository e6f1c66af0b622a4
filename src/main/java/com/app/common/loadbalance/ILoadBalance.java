/*
 * Named connection-picking strategy with init and dispose lifecycle hooks.
 */
package com.app.common.loadbalance;

public interface ILoadBalance {
	void init();

	String getLoadBalanceName();

	ClientConnectionResult getClientConnection(String serverKey, String topic, String content);

	void dispose();
}
