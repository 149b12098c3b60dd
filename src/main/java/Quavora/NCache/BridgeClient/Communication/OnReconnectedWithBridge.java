/*
 * Single-method callback that takes no arguments and returns nothing.
 */
package Quavora.NCache.BridgeClient.Communication;

public interface OnReconnectedWithBridge
{
	void invoke();
}
