package com.ibm.mmms.models.objects;

/**
 * A model's data as the cache keeps it, under its identity key.
 */
public interface ModelObj {
    String getIdentityKey();
}
