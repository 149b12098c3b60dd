/*
 * Single-method callback that is handed one CommandResponse per invocation.
 */
package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.BridgeClient.Commands.CommandResponse;

public interface OnCommandRecieved
{
	void invoke(CommandResponse commandResponse);
}
