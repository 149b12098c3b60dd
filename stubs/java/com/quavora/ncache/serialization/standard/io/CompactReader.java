// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.InternalCompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;

/**
 * Reads what CompactWriter wrote. A compact-serializable type is created through its no-argument
 * constructor and then reads its own fields.
 */
public class CompactReader implements NCacheObjectInput
{
    private final ObjectInputStream _in;

    public CompactReader(ObjectInputStream in)
    {
        _in = in;
    }

    public Object ReadObject() throws IOException, ClassNotFoundException
    {
        byte kind = _in.readByte();
        if (kind == CompactWriter.JAVA)
        {
            return _in.readObject();
        }
        Object graph = NewInstance(Class.forName(_in.readUTF()));
        if (kind == CompactWriter.INTERNAL)
        {
            ((InternalCompactSerializable) graph).Deserialize(this);
        }
        else
        {
            ((ICompactSerializable) graph).deserialize(this);
        }
        return graph;
    }

    public int ReadInt32() throws IOException
    {
        return _in.readInt();
    }

    @Override
    public Object readObject() throws ClassNotFoundException, IOException
    {
        return ReadObject();
    }

    private static Object NewInstance(Class<?> type) throws InvalidClassException
    {
        try
        {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new InvalidClassException(type.getName(), "no usable no-argument constructor: " + e);
        }
    }
}
