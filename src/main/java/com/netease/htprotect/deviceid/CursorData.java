package com.netease.htprotect.deviceid;

/**
 * The cells of IdCache's provider row.
 */
final class CursorData {
    String value;
    int status;
    long expiresAt;
}
