package org.syrorio.irp.irplib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrorio.irp.util.GlobalUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class IrpRequestTest {

    @Test
    public void doidValuesAreReadAsKeyValuePairs() {
        IrpRequest request = new IrpRequest(110, "86.1/a");
        request.doidValues = new byte[][] {GlobalUtils.encodeString("url"), GlobalUtils.encodeString("http://x"),
                GlobalUtils.encodeString("owner"), GlobalUtils.encodeString("alice")};
        Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("url", "http://x");
        expected.put("owner", "alice");
        assertEquals(expected, request.getDoidValuesByMap());

        request.doidValues = new byte[][] {GlobalUtils.encodeString("url")};
        assertNull(request.getDoidValuesByMap());
    }
}
