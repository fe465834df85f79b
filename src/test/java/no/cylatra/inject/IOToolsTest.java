/*
 * Checks that IOTools.read returns all 10000 bytes of a stream in order; the (byte) cast makes the
 * values repeat every 256.
 */
package no.cylatra.inject;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class IOToolsTest
{
    @Test
    public void readReturnsAllBytes() throws Exception
    {
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) i;
        }
        assertArrayEquals(data, IOTools.read(new ByteArrayInputStream(data)));
    }
}
