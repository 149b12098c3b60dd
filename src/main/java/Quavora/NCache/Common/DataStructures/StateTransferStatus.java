/*
 * Names the state-transfer states a StateTransferInfo can report.
 */
package Quavora.NCache.Common.DataStructures;

public enum StateTransferStatus
{
    NEEED_STATE_TRANSFER,
    UNDER_STATE_TRANSFER,
    STATE_TRANSFER_COMPLETED,
    NO_NEED_FOR_STATE_TRANSFER
}
