/*
 * Parses the rendering value from the connection meta into a type and an optional URL, and checks
 * the results.
 */
package com.torberex.gma.vm.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderingTest {

    @Test
    public void readsTheRenderingAndItsUrlFromTheMeta() {
        // The base URL follows "+base=" in quotes, and getUrl gives it without the quotes.
        Rendering universal = Rendering.parse("universal+base=\"http://host/ua/r?app=demo\"");
        assertEquals(Rendering.Type.UNIVERSAL, universal.getType());
        assertEquals("http://host/ua/r?app=demo", universal.getUrl());

        Rendering nativeRendering = Rendering.parse("native");
        assertEquals(Rendering.Type.NATIVE, nativeRendering.getType());
        assertFalse(nativeRendering.hasUri());

        // An unknown name and a null value both give UNKNOWN and do not throw.
        assertEquals(Rendering.Type.UNKNOWN, Rendering.parse("webkit").getType());
        assertEquals(Rendering.Type.UNKNOWN, Rendering.parse(null).getType());
    }
}
