package Quavora.NCache.BridgeClient.Communication;

/**
 * forcedDisconnect is true when this client called Disconnect before the loss.
 */
public interface OnServerLost
{
	/*
	 * called when server is lost.
	 */
	void invoke(boolean forcedDisconnect);
}
