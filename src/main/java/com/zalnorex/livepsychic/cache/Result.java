/*
 * Returned by CacheManager.get; a null object with expired true means the key was missing or
 * unreadable, while a non-null expired object is stale data that was allowed back.
 */
package com.zalnorex.livepsychic.cache;

/** What the cache holds for a key: the object (null when absent) and whether its lifetime is over. */
public class Result {

    private final Object cachedObject;
    private final boolean expired;

    public Result(Object cachedObject, boolean expired) {
        this.cachedObject = cachedObject;
        this.expired = expired;
    }

    public Object getCachedObject() {
        return cachedObject;
    }

    public boolean isExpired() {
        return expired;
    }
}
