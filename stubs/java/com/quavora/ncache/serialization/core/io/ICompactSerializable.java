// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.core.io;

import java.io.IOException;

/**
 * A type that writes and reads its own fields; CompactWriter.WriteObject uses these instead of Java
 * serialization.
 */
public interface ICompactSerializable
{
    void serialize(NCacheObjectOutput writer) throws IOException;

    void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException;
}
