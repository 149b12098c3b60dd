/*
 * Declares a single dispose method for releasing an object's resources.
 */
package Quavora.NCache.Common;

public interface IDisposable
{
    void dispose();
}
