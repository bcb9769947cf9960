/*
 * Thrown by CacheManager.getCache when Config.cache switches caching off.
 */
package com.ibm.mmms.models.exception;

public class NullCacheException extends Exception {
    private static final long serialVersionUID = 1L;

    public NullCacheException(String message) {
        super(message);
    }
}
