/*
 * Single-method channel returning a double; BridgeClientManager answers it with the bridge time.
 */
package Quavora.NCache.BridgeClient;

public interface IChannel
{
    double SendMessage() throws Exception;
}
