package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.Common.Enum.BridgeReplicatorRole;

/**
 * Callbacks from the bridge about its queue, state transfer, heartbeat, shutdown and clear
 * operations, used to steer connected clients.
 */
public interface IBridgeEventListener
{
	/** 
	 This event is used to switch to wait-mode for all the connected clients. After this event is
	invoked no operation data enqueued in the bridge via ClientManager.EnqueueOperation().
	
	*/
	void OnQueueFull();

	/** 
	 This event is used to switch to run-mode so that new operatios can be enqueue in the bridge via
	ClientManager.EnqueueOperation();
	
	*/
	void OnBridgeFunctional();

	/** 
	 State transfer has started. Acknowledge back to the cluster.
	*/
	void OnStartStateTransfer();

	/** 
	 Heart-beat has been received by the bridge. Due to this event bridge has enough permissions
	to startup
	
	*/
	void OnHeartBeatReceived();

	/** 
	 Called when bridge has been invoked for shutdown. Inform all connected clients about it.
	 ClientManager.OnBridgeStopped();
	 
	*/
	void OnBridgeStopped();

	/** 
	 Called when clear operation is enqueued. Inform all connected clients about it.
	*/
	void BridgeOnClearOperationEnqueued();
	/**
	 * Delivers the replicator role the bridge currently holds.
	 */
	void OnGetReplicatorStatus(BridgeReplicatorRole role);
}
