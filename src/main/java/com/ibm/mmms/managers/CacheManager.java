package com.ibm.mmms.managers;

import com.ibm.mmms.data.Config;
import com.ibm.mmms.models.exception.NullCacheException;
import com.ibm.mmms.models.objects.ModelObj;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the one cache of models, when Config.cache is on.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    private final Cache cache = new Cache();

    public static CacheManager getInstance() {
        return instance;
    }

    public Cache getCache() throws NullCacheException {
        if (!Config.cache) {
            throw new NullCacheException("The cache is off");
        }
        return cache;
    }

    /**
     * Models by their identity key and a dependency, such as the service they belong to.
     */
    public static class Cache {
        private final ConcurrentHashMap<String, ModelObj> models = new ConcurrentHashMap<String, ModelObj>();

        private static String key(ModelObj obj, String dependency) {
            return dependency + "\n" + obj.getIdentityKey();
        }

        public void putWithDependency(ModelObj obj, String dependency) {
            models.put(key(obj, dependency), obj);
        }

        public ModelObj getWithDependency(ModelObj obj, String dependency) {
            return models.get(key(obj, dependency));
        }
    }
}
