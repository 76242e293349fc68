package harmon.ie.core;

import harmon.ie.services.logger.Logger;
import harmon.ie.services.providers.HarmonieServices;

import java.util.Hashtable;

public class ContextManager {
	private static final Logger NATIVE_LOG = HarmonieServices.getLogger("native");
	
	protected Logger getLog() {
		return NATIVE_LOG;
	}
	
	private int currentRequest = 0;
	private Hashtable<Integer, Object> contexts = new Hashtable<Integer, Object>();
	
	public synchronized Integer push(Object context) {
		Integer currentRequest = this.currentRequest++;
		contexts.put(currentRequest, context);
		
		return currentRequest;
	}

	public Object pop(int context) {
		return contexts.remove(context);
	}
	
	public Object popFirst() {
		Integer first = contexts.keys().nextElement();
		return first == null ? null : pop(first);
	}
}
