// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.standard;

import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns an object graph into bytes and back, through CompactWriter / CompactReader. The cache
 * context is accepted for the callers' sake; this replacement keeps no per-cache type registry.
 */
public final class CompactBinaryFormatter
{
    private CompactBinaryFormatter()
    {
    }

    public static byte[] toByteBuffer(Object graph, String cacheContext) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            new CompactWriter(out).WriteObject(graph);
        }
        return bytes.toByteArray();
    }

    public static Object fromByteBuffer(byte[] buffer, String cacheContext) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer)))
        {
            return new CompactReader(in).ReadObject();
        }
    }
}
