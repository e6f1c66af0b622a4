/*
 * Routes by content. Rules are read as JSON from the ZooKeeper node at path and grouped by source
 * server name. A request for SERVER.<name> is sent to SERVER.<servernamedest> of the first rule
 * whose argument passes its validator. init loads the rules and schedules a daemon timer that
 * reloads them every period milliseconds. A reload holds the write lock, and lookups hold the read
 * lock. Returning null makes the manager fall back to the "*" strategy.
 */
package com.app.common.loadbalance;

import com.app.common.cluster.ZkCluster;
import com.app.common.validator.IValidator;
import com.app.common.validator.ValidatorFactory;
import com.app.common.validator.ValidatorResult;
import com.gateway.connector.utils.JsonUtils;
import com.gw.common.utils.GwClient;
import com.mysql.jdbc.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterLoadBalance extends AbstractLoadBalance {
	public static long period = 10000;
	private String path = "/loadbalance/router";
	private Logger logger = LoggerFactory.getLogger(RouterLoadBalance.class);
	private Timer timer = new Timer("RouterLoadBalance", true);
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Static, so every instance shares it; getRouter reads it without taking the lock.
	 */
	private static Hashtable<String, List<TLoadbalanceRouter>> htRouter = new Hashtable<String, List<TLoadbalanceRouter>>();

	private TimerTask task = newTask();

	private TimerTask newTask() {
		return new TimerTask() {
			public void run() {
				loadParas();
			}
		};
	}

	public void loadParas() {
		logger.debug("loadParas begin");
		lock.writeLock().lock();
		try {
			loadRouter();
		} finally {
			lock.writeLock().unlock();
		}
		logger.debug("loadParas end");
	}

	private List<TLoadbalanceRouter> readData() {
		List<TLoadbalanceRouter> lt = null;
		String data = ZkCluster.zk.readData(path) + "";
		if (!StringUtils.isNullOrEmpty(data)) {
			lt = JsonUtils.Deserialize2(data, TLoadbalanceRouter.class);
		}
		return lt;
	}

	public static List<TLoadbalanceRouter> getRouter(String serverName) {
		return htRouter.get(serverName);
	}

	public void loadRouter() {
		if (ZkCluster.zk == null) {
			return;
		}
		List<TLoadbalanceRouter> lt = readData();
		// A null result leaves the previous rules in place; otherwise the table is rebuilt from
		// scratch.
		if (lt != null) {
			htRouter.clear();
			logger.debug("loadRouter size:{}", lt.size());
			// Rules keep their JSON order within each server name, and that is the order
			// getClientConnection tries them.
			for (TLoadbalanceRouter sp : lt) {
				String key = String.format("%s", sp.servername);
				logger.debug("{}", sp);
				List<TLoadbalanceRouter> tmpLt = htRouter.get(key);
				if (tmpLt == null) {
					tmpLt = new ArrayList<TLoadbalanceRouter>();
					htRouter.put(key, tmpLt);
				}
				tmpLt.add(sp);
			}
		}
	}

	public List<TLoadbalanceRouter> getTLoadbalanceRouter(String serverName) {
		lock.readLock().lock();
		try {
			return htRouter.get(serverName);
		} finally {
			lock.readLock().unlock();
		}
	}

	public RouterLoadBalance(LoadBalanceManager loadBalanceManager) {
		super(loadBalanceManager);
	}

	@Override
	public String getLoadBalanceName() {
		return "Router";
	}

	@Override
	public ClientConnectionResult getClientConnection(String serverKey, String topic, String content) {
		// For example, "SERVER.Quote" becomes "Quote", the key the rules are grouped under.
		String serverName = serverKey.replace("SERVER.", "");
		List<TLoadbalanceRouter> lt = getTLoadbalanceRouter(serverName);
		if (lt != null) {
			int index;
			// For example, topic "a.b.c" splits into ["a","b","c"], and a rule with
			// subscribeargskey "1" then takes "b".
			String[] args = topic.split("\\.");
			HashMap<?, ?> map = null;
			if (!StringUtils.isNullOrEmpty(content)) {
				map = (HashMap<?, ?>) JsonUtils.Deserialize(content, HashMap.class);
			}
			for (TLoadbalanceRouter router : lt) {
				String serverKeyDest = "SERVER." + router.servernamedest;
				// A rule with no numeric subscribeargskey takes no value from the topic.
				index = StringUtils.isStrictlyNumeric(router.subscribeargskey) ? Integer.parseInt(router.subscribeargskey) : args.length;
				String requestField = router.requestargskey;
				String argsType = router.argstype;
				String argsvalue = router.argsvalue;
				String argValue = null;
				// With no content the value comes from the topic segment; with content it comes
				// from the JSON field named requestargskey, and the topic index is ignored.
				if (StringUtils.isNullOrEmpty(content)) {
					if (args.length > index) {
						argValue = args[index];
					}
				} else {
					Object value = map.get(requestField);
					if (value != null) {
						argValue = value + "";
					}
				}
				// A rule is skipped if its value is empty or argstype has no validator; the first
				// rule that passes wins and the rest are not checked.
				if (!StringUtils.isNullOrEmpty(argValue)) {
					IValidator validator = ValidatorFactory.getValidator(argsType);
					if (validator != null) {
						ValidatorResult result = validator.validate(argValue, argsvalue);
						if (result.isSuccess) {
							GwClient gwClient = loadBalanceManager.getOrCreateClient(serverKeyDest);
							ClientConnectionResult connectionResult = new ClientConnectionResult();
							connectionResult.gwClient = gwClient;
							connectionResult.clientConnection = gwClient.getClientConnection();
							return connectionResult;
						}
					}
				}
			}
		}
		return null;
	}

	private boolean isStart = false;

	/**
	 * The synchronized check of isStart means repeated init calls neither reload again nor
	 * schedule a second task.
	 */
	private synchronized void start() {
		if (!isStart) {
			loadParas();
			if (timer == null) {
				// After dispose, a new Timer and task, as cancelled ones cannot be scheduled again.
				timer = new Timer("RouterLoadBalance", true);
				task = newTask();
			}
			// The first timed reload comes one period after start, because loadParas has just run.
			timer.schedule(task, period, period);
			isStart = true;
		}
	}

	public void init() {
		start();
	}

	// 关闭
	public synchronized void dispose() {
		// The next init takes a new Timer. Clearing the static table affects every instance.
		if (timer != null) {
			timer.cancel();
			timer = null;
			htRouter.clear();
			// Resetting isStart lets a later init load and schedule again.
			isStart = false;
		}
	}
}
