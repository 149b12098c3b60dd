/*
 * Time synchronizer contract: give it a channel, then map a client HPTime to server time.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

public interface ITimeSynchronizer
{

    void Iniatialize(IChannel channel);

    HPTime GetServerTime(HPTime baseClientTime) throws Exception;
}
