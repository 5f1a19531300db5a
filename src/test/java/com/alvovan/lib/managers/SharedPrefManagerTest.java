package com.alvovan.lib.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedPrefManagerTest {

    @Test
    public void keptValuesSurviveAndUnsetOnesReadAsAbsent() {
        SharedPrefManager prefs = SharedPrefManager.init(RuntimeEnvironment.getApplication());
        prefs.putString("token", "abc");
        assertEquals("abc", SharedPrefManager.getInstance().getString("token"));
        assertEquals(Integer.MIN_VALUE, prefs.getInt("never_set"));
        assertFalse(prefs.getBoolean("never_set"));
    }
}
