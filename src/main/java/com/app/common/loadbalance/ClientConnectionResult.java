/*
 * Pairs the chosen GwClient with the connection taken from it.
 */
package com.app.common.loadbalance;

import com.gw.common.utils.GwClient;

public class ClientConnectionResult {
	public GwClient gwClient;
	public GwClient.ClientConnection clientConnection;
}
