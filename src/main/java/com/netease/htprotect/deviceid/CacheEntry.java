package com.netease.htprotect.deviceid;

/**
 * One identifier kept by IdCache: the provider's key, its last value and
 * status, and when that value expires (milliseconds since the epoch).
 */
public final class CacheEntry {
    final String key;
    String value;
    long expiresAt;
    int status;

    CacheEntry(String key) {
        this.key = key;
    }
}
