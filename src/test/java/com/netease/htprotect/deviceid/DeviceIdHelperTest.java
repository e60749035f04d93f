package com.netease.htprotect.deviceid;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {

    @Test
    public void refusesTheMainThread() {
        assertThrows(IllegalArgumentException.class,
                () -> DeviceIdHelper.getDeviceId(RuntimeEnvironment.getApplication()));
    }
}
