/*
 * Defines level checks, error, info and critical writes with or without a source, and Flush.
 */
package Quavora.NCache.Common.Logger;

public interface ILogger
{
    boolean getIsErrorEnabled();

    boolean getIsInfoEnabled();

    void Error(String source, String message);

    void Error(String message);

    void Info(String source, String message);

    /**
     * Written whatever the level flags say.
     */
    void CriticalInfo(String source, String message);

    void CriticalInfo(String message);

    void Flush();
}
