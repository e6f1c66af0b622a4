/*
 * Base for load-balance strategies: keeps the shared manager and gives no-op init and dispose
 * hooks.
 */
package com.app.common.loadbalance;

public abstract class AbstractLoadBalance implements ILoadBalance {
	protected LoadBalanceManager loadBalanceManager;

	public AbstractLoadBalance(LoadBalanceManager loadBalanceManager) {
		this.loadBalanceManager = loadBalanceManager;
	}

	@Override
	public void init() {

	}

	@Override
	public void dispose() {

	}
}
