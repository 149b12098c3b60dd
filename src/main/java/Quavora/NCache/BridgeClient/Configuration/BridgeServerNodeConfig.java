/*
 * Declares an empty class with no state and no members.
 */
package Quavora.NCache.BridgeClient.Configuration;

public class BridgeServerNodeConfig
{
}
