/*
 * A package-private record with open fields and no behaviour; whoever creates one must set every
 * field.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.Stats.HPTime;

/**
 * A logged bridge operation: its key, its latest time stamp and when the key was first logged
 * (seconds, as AppUtil.DiffSeconds counts them).
 */
class BridgeOperationExpirationInfo
{
    Object _key;
    HPTime _bridgeOpTimeStamp;
    int _arrivalTime;
}
