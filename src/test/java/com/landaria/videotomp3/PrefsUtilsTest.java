/*
 * Exercises typed get, getWithDefault, put, remove and clear on the instance returned by
 * PrefsUtils.getInstance. setUp clears it first, so every test starts with no keys stored.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landaria.videotomp3.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {
    private PrefsUtils prefs;

    @Before
    public void setUp() {
        prefs = PrefsUtils.getInstance();
        prefs.clear();
    }

    @Test
    public void eachTypeIsStoredAndMissingKeysGiveZeroValues() {
        // Missing keys are expected to give each type's empty value ("", false, 0f, 0, 0L) rather
        // than null.
        assertEquals("", prefs.get("s", String.class));
        assertEquals(false, prefs.get("b", Boolean.class));
        assertEquals(0f, prefs.get("f", Float.class), 0f);
        assertEquals(0, (int) prefs.get("i", Integer.class));
        assertEquals(0L, (long) prefs.get("l", Long.class));
        prefs.put("s", "/tree");
        prefs.put("b", true);
        prefs.put("f", 1.5f);
        prefs.put("i", 7);
        // 1L << 40 does not fit in an int, so this shows longs are kept whole.
        prefs.put("l", 1L << 40);
        assertEquals("/tree", prefs.get("s", String.class));
        assertEquals(true, prefs.get("b", Boolean.class));
        assertEquals(1.5f, prefs.get("f", Float.class), 0f);
        assertEquals(7, (int) prefs.get("i", Integer.class));
        assertEquals(1L << 40, (long) prefs.get("l", Long.class));
        // Asking for a type outside the five handled ones is expected to give null, even though s
        // holds a String.
        assertNull(prefs.get("s", Double.class));
    }

    @Test
    public void defaultsOnlyForMissingKeys() {
        // A null default is handed back unchanged for a missing key.
        assertNull(prefs.getWithDefault("treeUri", String.class, null));
        assertEquals(true, prefs.getWithDefault("b", Boolean.class, true));
        assertEquals(0.5f, prefs.getWithDefault("f", Float.class, 0.5f), 0f);
        assertEquals(-1, (int) prefs.getWithDefault("i", Integer.class, -1));
        assertEquals(9L, (long) prefs.getWithDefault("l", Long.class, 9L));
        prefs.put("i", 3);
        // Once the key exists, the stored 3 is returned instead of the default.
        assertEquals(3, (int) prefs.getWithDefault("i", Integer.class, -1));
    }

    @Test
    public void removeDropsOneKeyAndClearDropsAll() {
        prefs.put("a", "x");
        prefs.put("b", 5);
        prefs.remove("a");
        assertEquals("-", prefs.getWithDefault("a", String.class, "-"));
        assertEquals(5, (int) prefs.get("b", Integer.class));
        prefs.clear();
        assertEquals(-1, (int) prefs.getWithDefault("b", Integer.class, -1));
    }
}
