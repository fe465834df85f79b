/*
 * Reads an input stream to its end into a byte array by copying it through Commons IO into an
 * in-memory buffer.
 */
package no.cylatra.inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class IOTools
{
    public static byte[] read(InputStream input) throws IOException
    {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream())
        {
            IOUtils.copy(input, output);
            return output.toByteArray();
        }
    }
}
