/*
 * Passes the binder of a connected service from the thread that runs onServiceConnected to a
 * thread waiting on binderQueue. bound starts false and timeoutMillis starts at 2000 milliseconds.
 */
package com.netease.htprotect.deviceid;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

final class ServiceWaiter implements ServiceConnection {

    boolean bound;
    final LinkedBlockingQueue<IBinder> binderQueue;
    long timeoutMillis;

    public ServiceWaiter() {
        this.bound = false;
        // Capacity one: a second connection blocks in put until the first binder has been taken.
        this.binderQueue = new LinkedBlockingQueue<IBinder>(1);
        this.timeoutMillis = 2000;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            this.binderQueue.put(service);
        } catch (InterruptedException ignored) {
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }
}
