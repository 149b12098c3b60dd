/*
 * Checked exception with an optional message, declared by BridgeClientManager's state transfer
 * requests.
 */
package Quavora.NCache.BridgeClient;

public class ConnectionLostException extends Exception
{

  public ConnectionLostException()
  {
  }

  public ConnectionLostException(String message)
  {
    super(message);
  }
}
