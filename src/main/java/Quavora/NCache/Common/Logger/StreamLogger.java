/*
 * Implements ILogger over a PrintStream, with level switches fixed at construction. Every written
 * line gets a time, a level word, a source and the message, and Flush flushes the stream.
 */
package Quavora.NCache.Common.Logger;

import java.io.PrintStream;
import java.util.Date;

/**
 * Writes log lines to a stream. Errors are written when error logging is enabled, info lines when
 * info logging is enabled, critical info always.
 */
public class StreamLogger implements ILogger
{
    private final PrintStream _out;
    private final boolean _errorEnabled;
    private final boolean _infoEnabled;

    public StreamLogger(PrintStream out, boolean errorEnabled, boolean infoEnabled)
    {
        _out = out;
        _errorEnabled = errorEnabled;
        _infoEnabled = infoEnabled;
    }

    @Override
    public boolean getIsErrorEnabled()
    {
        return _errorEnabled;
    }

    @Override
    public boolean getIsInfoEnabled()
    {
        return _infoEnabled;
    }

    @Override
    public void Error(String source, String message)
    {
        // With errors disabled the call does nothing; getIsErrorEnabled lets callers skip building
        // the message.
        if (_errorEnabled)
        {
            Write("ERROR", source, message);
        }
    }

    @Override
    public void Error(String message)
    {
        // The empty source leaves two spaces between the level and the message.
        Error("", message);
    }

    @Override
    public void Info(String source, String message)
    {
        if (_infoEnabled)
        {
            Write("INFO", source, message);
        }
    }

    @Override
    public void CriticalInfo(String source, String message)
    {
        Write("CRITICAL", source, message);
    }

    @Override
    public void CriticalInfo(String message)
    {
        CriticalInfo("", message);
    }

    @Override
    public void Flush()
    {
        _out.flush();
    }

    private void Write(String level, String source, String message)
    {
        // Example: Error("NEvent.x", "boom") with errors enabled prints the Date's toString
        // followed by " ERROR NEvent.x boom".
        _out.println(new Date() + " " + level + " " + source + " " + message);
    }
}
