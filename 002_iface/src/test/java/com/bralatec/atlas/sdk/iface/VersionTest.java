package com.bralatec.atlas.sdk.iface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void parsesOneTwoAndFourParts() {
        assertEquals("1.0.0.0", new Version("1").toString());
        assertEquals("1.2.0.0", new Version("1.2").toString());
        Version v = new Version("1.2.3.4");
        assertEquals(1, v.getMajor());
        assertEquals(2, v.getMinor());
        assertEquals(3, v.getRevision());
        assertEquals(4, v.getBuild());
    }

    @Test
    public void badStringKeepsWhatParsedBefore() {
        // "abc" fails on its first part, so all four parts stay zero. "1.x.3" keeps the 1, and the
        // 3 after the bad part is never read.
        assertEquals("0.0.0.0", new Version("abc").toString());
        assertEquals("1.0.0.0", new Version("1.x.3").toString());
    }

    @Test
    public void formatsAndComparesMajorMinor() {
        Version v = new Version(1, 2, 3, 4);
        assertEquals("1.2.3.4", v.toString());
        assertEquals("1.2.3", v.toStringBrief());
        assertEquals("1.2", v.toStringShort());
        assertTrue(v.equalsMajorMinor(new Version(1, 2)));
        assertFalse(v.equalsMajorMinor(new Version(1, 3)));
        assertFalse(v.equals(new Version(1, 2)));
    }
}
