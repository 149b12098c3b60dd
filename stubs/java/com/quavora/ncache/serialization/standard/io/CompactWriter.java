// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes objects for CompactReader: a compact-serializable object as a marker, its class name and
 * the fields it writes itself; anything else through Java serialization.
 */
public class CompactWriter implements NCacheObjectOutput
{
    static final byte JAVA = 0, INTERNAL = 1, COMPACT = 2;

    private final ObjectOutputStream _out;

    public CompactWriter(ObjectOutputStream out)
    {
        _out = out;
    }

    public void WriteObject(Object graph) throws IOException
    {
        if (graph instanceof InternalCompactSerializable)
        {
            _out.writeByte(INTERNAL);
            _out.writeUTF(graph.getClass().getName());
            ((InternalCompactSerializable) graph).Serialize(this);
        }
        else if (graph instanceof ICompactSerializable)
        {
            _out.writeByte(COMPACT);
            _out.writeUTF(graph.getClass().getName());
            ((ICompactSerializable) graph).serialize(this);
        }
        else
        {
            _out.writeByte(JAVA);
            _out.writeObject(graph);
        }
    }

    public void Write(int value) throws IOException
    {
        _out.writeInt(value);
    }

    @Override
    public void writeObject(Object obj) throws IOException
    {
        WriteObject(obj);
    }
}
