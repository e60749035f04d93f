package com.netease.htprotect.deviceid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import devicestubs.VendorDevice;

import org.robolectric.fakes.RoboCursor;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs a call as an app does, and serves the vendor provider's one cell. */
final class TestDevice {
    private TestDevice() {
    }

    /** Calls {@code job} on a worker thread while the main looper delivers service connections. */
    static <T> T onWorker(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Calls {@code job} on a worker thread while the main looper is held, so no service connects. */
    static <T> T withoutConnecting(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        Thread worker = new Thread(task);
        worker.setDaemon(true);
        worker.start();
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Makes every provider query answer one row whose one cell is {@code value}. */
    static RoboCursor provide(Application app, Object value) {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(VendorDevice.NAME));
        cursor.setResults(new Object[][]{{value}});
        shadowOf(app.getContentResolver()).setCursor(cursor);
        return cursor;
    }
}
