/*
 * Holds one lazily created instance with a string-keyed map of shared objects. Creation and every
 * map access are synchronized, so all threads see the same map, but a get followed by a put is not
 * atomic.
 */
package r001.edu.client.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide store the screens, tasks and the service share
 * (user, current_context, download queues, ...).
 */
public class TorneniaSession {
	private static TorneniaSession session;
	private Map<String, Object> map = new HashMap<String, Object>();

	private TorneniaSession() {
	}

	public static synchronized TorneniaSession getSession() {
		if (session == null) {
			session = new TorneniaSession();
		}
		return session;
	}

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}
}
