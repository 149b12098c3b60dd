// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.core.io;

import java.io.IOException;

public interface NCacheObjectInput
{
    Object readObject() throws ClassNotFoundException, IOException;
}
