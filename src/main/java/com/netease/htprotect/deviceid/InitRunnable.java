/*
 * Runnable that calls IdentityLoader.queryProvider with the stored context and swallows any
 * exception, so the thread running it is not ended.
 */
package com.netease.htprotect.deviceid;

import android.content.Context;

final class InitRunnable implements Runnable {
    final Context context;

    InitRunnable(Context ctx) {
        context = ctx;
    }

    @Override
    public final void run() {
        try {
            IdentityLoader.queryProvider(context);
        } catch (Exception ignored) {
        }
    }
}
