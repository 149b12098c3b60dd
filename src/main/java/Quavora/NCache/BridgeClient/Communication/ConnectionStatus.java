/*
 * Connection states as single-bit byte flags, so several states can be tested at once with a
 * bitwise OR.
 */
package Quavora.NCache.BridgeClient.Communication;

public class ConnectionStatus
{
	public static final byte Connecting = 0x0001;
	public static final byte Connected = 0x0002;
	public static final byte Disconnected = 0x0004;
	public static final byte SHUTDOWN = 0x0008;
}
