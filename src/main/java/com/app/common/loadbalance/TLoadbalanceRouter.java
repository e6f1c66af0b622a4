package com.app.common.loadbalance;

/**
 * One routing rule, read from the JSON array stored at /loadbalance/router.
 */
public class TLoadbalanceRouter {
	public String servername;
	public String servernamedest;
	public String subscribeargskey;
	public String requestargskey;
	public String argstype;
	public String argsvalue;

	@Override
	public String toString() {
		return String.format("%s -> %s when %s/%s passes %s %s", servername, servernamedest, subscribeargskey, requestargskey, argstype, argsvalue);
	}
}
