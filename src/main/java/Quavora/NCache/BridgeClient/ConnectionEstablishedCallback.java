/*
 * Package-private callback that BridgeClientManager invokes once a reconnect attempt succeeds.
 */
package Quavora.NCache.BridgeClient;

interface ConnectionEstablishedCallback
{

  void invoke();
}
