/*
 * Tests how DeviceInfo obtains its device id: a new id is generated and saved under
 * qk_cs_sdk_device_id in the qk_cs_sdk preferences, and an already saved id is returned as is.
 */
package com.qk.plugin.customservice.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheInstance() throws Exception {
        // Clears the private static deviceInfo field, so each test's getInstance builds a new
        // instance instead of reusing one from an earlier test.
        Field instance = DeviceInfo.class.getDeclaredField("deviceInfo");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void newDeviceIdIsUpperCaseMd5AndKept() {
        String id = DeviceInfo.getInstance(context).getDeviceID();
        // A new id is 32 upper-case hex digits, the shape of an MD5 digest.
        assertTrue(id, id.matches("[0-9A-F]{32}"));
        assertEquals(id, context.getSharedPreferences("qk_cs_sdk", 0).getString("qk_cs_sdk_device_id", ""));
    }

    @Test
    public void keptDeviceIdIsReused() {
        context.getSharedPreferences("qk_cs_sdk", 0).edit().putString("qk_cs_sdk_device_id", "KEPT").commit();
        // The stored value comes back without any format check, as the non-hex KEPT shows.
        assertEquals("KEPT", DeviceInfo.getInstance(context).getDeviceID());
    }
}
