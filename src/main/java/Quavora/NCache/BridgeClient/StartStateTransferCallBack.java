/*
 * Package-private callback with a single no-argument invoke and no result.
 */
package Quavora.NCache.BridgeClient;

interface StartStateTransferCallBack
{

    void invoke();
}
