/*
 * Names the two kinds of operation a BridgeOperation can carry.
 */
package Quavora.NCache.Common.DataStructures;

public enum BridgeOpCodes
{
    Update,
    Clear
}
