// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.core.io;

import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

/**
 * The product's own types that write and read their fields through CompactWriter / CompactReader.
 */
public interface InternalCompactSerializable
{
    void Serialize(CompactWriter writer) throws IOException;

    void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException;
}
