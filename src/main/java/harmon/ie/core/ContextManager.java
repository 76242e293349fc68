/*
 * Hands out increasing int ids for stored context objects and returns them by id or oldest first.
 * Every method locks the instance, so threads share one counter and one map.
 */
package harmon.ie.core;

import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.util.TreeMap;

public class ContextManager {
	private static final Logger NATIVE_LOG = HarmonieServices.getLogger("native");
	
	protected Logger getLog() {
		return NATIVE_LOG;
	}
	
	private int currentRequest = 0;
	private TreeMap<Integer, Object> contexts = new TreeMap<Integer, Object>();
	
	public synchronized Integer push(Object context) {
		// Post-increment, so the first push gets id 0.
		Integer currentRequest = this.currentRequest++;
		contexts.put(currentRequest, context);
		
		return currentRequest;
	}

	public synchronized Object pop(int id) {
		return contexts.remove(id);
	}
	
	public synchronized Object popFirst() {
		// firstKey throws on an empty map, hence the emptiness check.
		Integer first = contexts.isEmpty() ? null : contexts.firstKey();
		return first == null ? null : pop(first);
	}
}
