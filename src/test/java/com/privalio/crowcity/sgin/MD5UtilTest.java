package com.privalio.crowcity.sgin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5UtilTest {

    @Test
    public void encodesLowerCaseHexInTheGivenCharset() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.encode("abc", null));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.encode("abc", ""));
        // "中" is e4 b8 ad in UTF-8 and d6 d0 in GBK
        assertEquals("aed1dfbc31703955e64806b799b67645", MD5Util.encode("中", "UTF-8"));
        assertEquals("5301da37e5ffca1823a5cef67488d4bf", MD5Util.encode("中", "GBK"));
    }
}
