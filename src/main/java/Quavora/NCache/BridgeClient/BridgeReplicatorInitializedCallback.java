/*
 * Public callback whose invoke receives one boolean about hot configuration failure.
 */
package Quavora.NCache.BridgeClient;

public interface BridgeReplicatorInitializedCallback
{

  void invoke(boolean hotConfigFailed);
}
