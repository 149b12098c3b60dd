/*
 * Public callback exposing one no-argument invoke method that returns nothing.
 */
package Quavora.NCache.BridgeClient;

public interface BridgeOnClearOperationEnqueuedCallback
{

    void invoke();
}
