/*
 * Checked exception with an optional message; both constructors pass straight to Exception.
 */
package Quavora.NCache.BridgeClient.Communication;

public class ConnectionException extends java.lang.Exception
{
	public ConnectionException(String msg)
	{
		super(msg);
	}

	public ConnectionException()
	{
		super();
	}
}
