/*
 * Tracks whether a named cached item is still fresh, using a single timestamp guarded by a lock so
 * that updates and checks from different threads see one consistent value. The timestamp also acts
 * as the state: -1 means timed out, -2 means invalidated, and any other value is the time of the
 * last refresh in milliseconds.
 */
package com.selnenia.vivabahrain.data;

import java.util.Date;

public class Cache {
	
	public enum CACHESTATE { VALID, INVALID,  TIMEDOUT };
	
	private long cacheTime = -1;
	private Object lockObject = new Object();
	private long expiryTimeMs = 0;
	private String name = null;
	private CACHESTATE state = CACHESTATE.INVALID;
	
	public Cache(String name, long expiryTimeMs) {
		this.name = name;
		this.expiryTimeMs = expiryTimeMs;
	}
	
	public void timeoutCache() {
		synchronized (lockObject) {
			cacheTime = -1;
		}
	}
	
	public void invalidateCache() {
		synchronized (lockObject) {
			cacheTime = -2;
		}
	}
	
	public void updateCache() {
		synchronized (lockObject) {
			cacheTime = (new Date()).getTime();
		}
	}
	
	public void updateCache(long timenow) {
		synchronized (lockObject) {
			cacheTime = timenow;
		}
	}
	
	public CACHESTATE getCacheState() {
		synchronized (lockObject) {
			if (cacheTime == -1) { return CACHESTATE.TIMEDOUT;}
			if (cacheTime == -2) { return CACHESTATE.INVALID;}
			
			long now = (new Date()).getTime();
			// With expiryTimeMs at 60000, a check exactly 60000 ms after the update is still
			// VALID, and a check at 60001 ms is TIMEDOUT.
			if ((now - cacheTime) > expiryTimeMs) {
				return CACHESTATE.TIMEDOUT;
			} else {
				return CACHESTATE.VALID;
			}
		}
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
