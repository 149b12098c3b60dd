/*
 * Collects cache operations in a queue and sends them in batches to a remote bridge through a
 * BridgeClientManager. It also runs a state transfer of the cache's existing contents. Start
 * launches a daemon thread running Run, which keeps calling StartClientManager until the client
 * manager has started and the local clock is synchronized with the bridge. Run then drains the
 * OptimizedQueue into batches bounded by size and delay, and sends each batch while the status
 * latch holds both ACTIVE and CONNECTED. EnqueueOperation feeds that queue under the writer lock
 * and pulses _wait_mutex to wake Run. Callbacks registered in Initialize update the latches and
 * start, restart or stop the nested StateTransferManager, while WindUpTask and WaitForShutDown
 * drive a three-stage shutdown latch.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.IGRShutDown;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Statistics.PerfStatsCollector;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.ClusterCacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.OptimizedQueue;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.IOptimizedQueueOperation;
import Quavora.NCache.Common.DataStructures.ReplicatorStatusInfo;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.BridgeActivityMonitor;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.InMemoryLogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.Latch;
import Quavora.NCache.Common.Threading.Monitor;
import Quavora.NCache.Common.Util.DebugAnalysis;
import Quavora.NCache.Common.Util.ReaderWriterLock;

import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import tangible.DotNetToJavaStringHelper;
import tangible.RefObject;

public final class BridgeReplicator implements IGRShutDown
{

	/**
	 * Bits of _initializationStatusLatch. It starts as UNINITIALIZED, and StartClientManager swaps
	 * that for INITIALIZED. OnBridgeBecomeFunctional and OnQueueFull swap FUNCTIONAL and
	 * NONFUNCTIONAL. Each value is a separate bit, so masks such as INITIALIZED | FUNCTIONAL test
	 * for either one.
	 */
	private final static byte UNINITIALIZED = 0x1; // node is not initialized
	private final static byte INITIALIZED = 0x2; // node has been initialized
	private final static byte FUNCTIONAL = 0x4; // node is functional
	private final static byte NONFUNCTIONAL = 0x8; // node is not fucntional
													// anymore

	private static class StateTransferManager
	{

		/**
		 * Keys that StateTransferManager still has to send. The list is filled either from the
		 * cache's own keys or from the bridge's list of remaining keys. Run consumes it from the
		 * front, one key per loop pass. Adds, removals and clears lock on the list itself.
		 */
		private ArrayList _keys = new ArrayList();
		private BridgeReplicator _replicator;
		private CacheBase _cache;
		private Thread _thread;
		private Quavora.NCache.Common.Logger.ILogger _ncacheLog;
		private Quavora.NCache.Common.Logger.ILogger getNCacheLog()
		{
			return _ncacheLog;
		}
		private String _cacheNameForLogging;
		/**
		 * Byte budget summed from entry.getSize(). Run sends a batch as soon as the running total
		 * reaches it, so a batch can overshoot by its last entry. For example, with entries of
		 * 300000 bytes the first send happens after the second entry, at 600000.
		 */
		private int _bulkTransferSizeThreshhold = 500000; // 500KB
		private Object _sync_mutex = new Object();
		/**
		 * Stop clears this before interrupting, so that Run's loop condition and its
		 * InterruptedException handler end the transfer instead of moving on to the next key.
		 */
		private boolean _threadAlive = true;

		public StateTransferManager(BridgeReplicator replicator, CacheBase srcCache, Quavora.NCache.Common.Logger.ILogger NCacheLog)
		{
			_replicator = replicator;
			_cache = srcCache;

			_ncacheLog = NCacheLog;

		}

		/**
		 * Set to true only at the end of InitiateStateTransfer, after the bridge has been asked
		 * for its status. RestartStateTransfer reads it to let a live manager that is still
		 * negotiating carry on. Nothing in this class sets it back to false.
		 */
		private boolean _hasInitiatedStateTransfer;

		public final boolean getHasInitiatedStateTransfer()
		{
			return _hasInitiatedStateTransfer;
		}

		/**
		 * Creates the daemon thread that executes Run, but only when no thread object exists yet
		 * for this manager.
		 */
		public final void Start()
		{
			if (_thread == null)
			{
				_thread = new Thread(new Thread(new Runnable()
				{
					public void run()
					{
						Run();
					}
				}));
				_thread.setName("BridgeReplicator.StateTransfer");
				_thread.setDaemon(true);
				_thread.start();
			}
		}

		/**
		 * Interrupts the thread so that blocking waits inside Run end, then joins it, so the
		 * caller returns only after the thread has finished. Exceptions from flushing,
		 * interrupting or joining are swallowed.
		 */
		public final void Stop()
		{
			if (_thread != null && _thread.isAlive())
			{
				try
				{
					getNCacheLog().Flush();
					_threadAlive = false;
					_thread.interrupt();
					_thread.join();
				}
				catch (Exception ex)
				{
				}
			}
		}

		/**
		 * Removes all the keys from the list.
		 */
		public final void Clear()
		{
			// Called by EnqueueOperation when a Clear operation is enqueued, so that keys still
			// pending transfer are dropped.
			synchronized (_keys)
			{
				_keys.clear();
			}
		}

		public final void Restart()
		{
			Stop();
			Start();
		}

		/**
		 * Thread which transfers the items of the pending keys to the bridge.
		 */
		private void Run()
		{
			HashMap transferableItems = new HashMap();
			int size = 0;
			int itemsCount = 0;
			try
			{
				// The transfer proceeds only when InitiateStateTransfer returns true. That
				// requires the bridge to report NEEED_STATE_TRANSFER or UNDER_STATE_TRANSFER and
				// this node to be the cluster coordinator.
				if (InitiateStateTransfer())
				{
					// Records the key count at the start, so the closing log reports keys taken
					// from the list, not entries actually found and sent.
					itemsCount = _keys.size();
					getNCacheLog().CriticalInfo("BridgeReplicator.StateTransfer.Process", " State transfer has started");
					while (_keys.size() > 0 && _threadAlive)
					{
						try
						{
							Object key = _keys.get(0);
							synchronized (_keys)
							{
								_keys.remove(0);
							}
							// A key whose entry has been removed from the cache since the list was
							// built yields a null entry and is skipped.
							if (key != null)
							{
								CacheEntry entry = _cache.Get(key, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));

								if (entry != null)
								{
									// Stamps the entry with the current time of the clock
									// synchronized with the bridge. SendDataToBridge copies this
									// timestamp into the BridgeOperation it builds.
									entry.setBridgeOpTimeStamp(_replicator._synchronizedHPClock.GetCurrentTime());
									transferableItems.put(key, entry);
									size += entry.getSize();
								}
							}
							// The size check runs on every pass, including passes whose key was
							// null or missing, so a batch goes out as soon as the accumulated size
							// reaches the threshold.
							if (size >= _bulkTransferSizeThreshhold)
							{
								size = 0;
								SendDataToBridge(transferableItems);
								transferableItems.clear();
							}
						}
						catch (InterruptedException ie)
						{
							// An interrupt while the manager is still meant to run only skips to
							// the next key. After Stop, the loop is left.
							if (_threadAlive)
							{
								continue;
							}
							else
							{
								break;
							}
						}
						catch (Exception ex)
						{
							getNCacheLog().Error("StateTransferManager.Run", ex.toString());
						}
					}

					// Sends whatever is left below the threshold. This also happens after Stop
					// ended the loop, and the end of the transfer is then signalled to the bridge.
					if (transferableItems.size() > 0)
					{
						SendDataToBridge(transferableItems);
					}
					SignalEndOfStateTransfer();
					getNCacheLog().CriticalInfo("BridgeReplicator.StateTransfer.Process", " State transfer has end");
				}

			}
			catch (InterruptedException ie)
			{
			}
			catch (Exception e)
			{
				getNCacheLog().Error("StateTransferManager.Run", "Exiting the task. Error: " + e.toString());
			}

			if (getNCacheLog().getIsInfoEnabled())
			{
				getNCacheLog().Info("BridgeStateTransfer.Run", "State transfer ended. items sent to bridge :" + itemsCount);
			}
		}

		/**
		 * Wraps the replicator's retrying end-of-transfer call and logs its failure, so Run still
		 * reaches its closing log.
		 */
		private void SignalEndOfStateTransfer()
		{
			try
			{
				_replicator.SignalEndOfSateTransfer();
			}
			catch (Exception e)
			{
				getNCacheLog().Error("StateTransferManager.SignalEndOfStateTransfer", e.toString());
			}
		}

		/**
		 * Builds one Update operation per entry and flags it as part of the state transfer. Keys
		 * are cast to String. The array is sized to the map, and Run only stores CacheEntry
		 * values, so every slot is filled. The batch goes straight to DoBridgeOperation, not
		 * through the queue, with false so no continue-replication notice is sent.
		 */
		private void SendDataToBridge(HashMap items) throws GeneralFailureException, Exception
		{
			if (items != null && items.size() > 0)
			{
				BridgeOperation[] operations = new BridgeOperation[items.size()];

				Iterator entryIterator = items.entrySet().iterator();
				int index = 0;

				while (entryIterator.hasNext())
				{
					Map.Entry mapEntry = (Map.Entry) entryIterator.next();
					CacheEntry entry = (CacheEntry) ((mapEntry.getValue() instanceof CacheEntry) ? mapEntry.getValue() : null);

					if (entry != null)
					{
						BridgeOperation operation = new BridgeOperation(BridgeOpCodes.Update, (String) mapEntry.getKey(), entry, entry.getSize(), entry.getBridgeOpTimeStamp());

						operation.setIsStateTransferOperation(true);

						operations[index] = operation;

						index++;
					}

				}

				if (getNCacheLog().getIsErrorEnabled())
				{
					getNCacheLog().Info("BridgeStateTransfer.SendDataToBridge", "bulk operation size:" + operations.length);
				}
				_replicator.DoBridgeOperation(operations, false);

			}
		}

		/**
		 * Clears the key list and blocks until the replicator is INITIALIZED or FUNCTIONAL. It
		 * then asks the bridge, with retries, where the transfer stands. NEEED loads every cache
		 * key and sends that list to the bridge, UNDER resumes from the bridge's list of remaining
		 * keys, and the other two statuses or a null answer mean no transfer. These steps run
		 * before the coordinator check, so a non-coordinator still negotiates but returns false.
		 */
		private boolean InitiateStateTransfer() throws Exception
		{
			synchronized (_keys)
			{
				_keys.clear();
			}
			_replicator._initializationStatusLatch.WaitForAny((byte) (INITIALIZED | FUNCTIONAL));

			if (getNCacheLog().getIsInfoEnabled())
			{
				getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "initiating negotiations with bridge");
			}
			StateTransferInfo info = GetStatusOfStateTransfer();

			boolean isStateTransferRequired = true;

			if (info != null)
			{
				if (getNCacheLog().getIsInfoEnabled())
				{
					getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "State transfer status: " + info.getStatus());
				}
				switch (info.getStatus())
				{
					case NEEED_STATE_TRANSFER:
						LoadKeysFromCache();
						SendTransferableKeyListToBridge();

						break;
					case UNDER_STATE_TRANSFER:
						UpdateStateTransferKeyList(info.getTransferableKeys());
						break;
					case STATE_TRANSFER_COMPLETED: // state transfer is already done
						isStateTransferRequired = false;
						break;
					case NO_NEED_FOR_STATE_TRANSFER:
						isStateTransferRequired = false;
						break;

				}
			}
			else
			{
				// no status received from the bridge, so state transfer is not initiated.
				isStateTransferRequired = false;
			}

			if (getNCacheLog().getIsInfoEnabled())
			{
				getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "initiated successfully");
			}

			// _cache must be a ClusterCacheBase here. Otherwise the cast throws
			// ClassCastException, which Run catches and logs.
			if (!((ClusterCacheBase) _cache).getCluster().getIsCoordinator())
			{
				isStateTransferRequired = false;
			}
			_hasInitiatedStateTransfer = true;
			return isStateTransferRequired;
		}

		/**
		 * Handshaking with the bridge about the status of the state transfer.
		 */
		private StateTransferInfo GetStatusOfStateTransfer() throws Exception
		{
			StateTransferInfo info = null;
			if (_replicator != null)
			{
				info = _replicator.GetStateTransferInfo();
			}
			return info;
		}

		/**
		 * Update the local key list by the one recieved from the remote server. This is actually retursned by the server in the hande shake call.
		 */
		private void UpdateStateTransferKeyList(ArrayList keyList)
		{
			if (keyList != null)
			{
				if (getNCacheLog().getIsErrorEnabled())
				{
					getNCacheLog().Error("BridgeStateTransfer.UpdateStateTransferKeyList", "transferable key list count:" + keyList.size());
				}

				for (int i = 0; i < keyList.size(); i++)
				{
					synchronized (_keys)
					{
						_keys.add(keyList.get(i));
					}
				}
			}
			else
			{
				if (getNCacheLog().getIsErrorEnabled())
				{
					getNCacheLog().Error("BridgeStateTransfer.UpdateStateTransferKeyList", "no transferable keys found");
				}
			}
		}

		private void LoadKeysFromBridge() throws Exception
		{
			if (_replicator != null)
			{
				ArrayList keyList = _replicator.GetTransferableItemsKeyList();

				UpdateStateTransferKeyList(keyList);
			}
		}

		/**
		 * Sends the live _keys list. Run later removes keys from this same list object as it
		 * transfers them.
		 */
		private void SendTransferableKeyListToBridge() throws Exception
		{
			if (_replicator != null)
			{
				_replicator.SendTransferableKeyList(_keys);
			}
		}

		/**
		 * Collects only the keys, by walking the cache's enumerator of Map.Entry items. Values are
		 * read later, one at a time in Run, so an entry changed between listing and sending goes
		 * out with its later value. A failure while adding a single key skips that key.
		 */
		private void LoadKeysFromCache() throws Exception
		{
			if (_cache != null)
			{
				try
				{
					Iterator cacheEnumerator = _cache.GetEnumerator();
					if (cacheEnumerator != null)
					{
						while (cacheEnumerator.hasNext())
						{
							Map.Entry mapEntry = (Map.Entry) cacheEnumerator.next();

							try
							{
								synchronized (_keys)
								{
									_keys.add(mapEntry.getKey());
								}
							}
							catch (Exception exp)
							{
								continue;
							}
						}
					}

					if (getNCacheLog().getIsInfoEnabled())
					{
						getNCacheLog().Info("BridgeStateTransfer.LoadKeysFromCache", "transferable key list count: " + _keys.size());
					}
				}
				catch (Exception exp)
				{
					throw exp;
				}
			}
		}

		/**
		 * True while the transfer thread is running; false before Start and after Run returns.
		 */
		public final boolean getIsAlive()
		{
			return _thread != null && _thread.isAlive();
		}
	}

	/**
	 * Bits of _replicatorStatus. SetReplicatorStatus keeps exactly one of PASSIVE/ACTIVE and one
	 * of CONNECTED/DISCONNECTED set. Operations are enqueued, dequeued and sent only when both
	 * ACTIVE and CONNECTED are set.
	 */
	private final byte PASSIVE = 1;
	private final byte ACTIVE = 2;

	private final byte CONNECTED = 4;
	private final byte DISCONNECTED = 8;

	private BridgeClientManager _clientMgr;
	/**
	 * Pending bridge operations keyed by operation key. dispose sets this to null, which ends
	 * Run's outer loop.
	 */
	private OptimizedQueue _queue = new OptimizedQueue();
	private String _bridgeId;
	/**
	 * Batch size limit, measured in the units that operation.getSize() returns. Run closes a batch
	 * once the total exceeds 500. For example, three operations of size 200 give 600, so the batch
	 * closes after the third. Clear operations are given size 501, so a batch closes right after
	 * one.
	 */
	private int _bulkOpSizeThreshhold = 500;
	/**
	 * Every retry loop increments the count before trying and runs while the count is at most 3,
	 * so there are up to four attempts.
	 */
	private int _bulkOpFailureRetryThreshhold = 3;
	/**
	 * Longest time in milliseconds that Run waits to fill a batch. WindUpTask sets it to 0, so
	 * batches close at once during shutdown.
	 */
	private int _syncDelayInterval = 3000;


	private CacheBase _cache;
	private PerfStatsCollector _perfStatsCollector;



	private Quavora.NCache.Common.Logger.ILogger _ncacheLog;
	private Quavora.NCache.Common.Logger.ILogger getNCacheLog()
	{
		return _ncacheLog;
	}
	/**
	 * Writer lock taken around queue changes in EnqueueOperation, Dequeue and Clear.
	 */
	private ReaderWriterLock _rwLock = new ReaderWriterLock();
	private Thread _thread;
	/**
	 * Run waits on this monitor for work. EnqueueOperation, WindUpTask and OnBridgeStopped pulse
	 * it.
	 */
	private Object _wait_mutex = new Object();
	/**
	 * TryEstablishConnection() waits on this monitor. OnConnectionEstablished and WindUpTask pulse
	 * it.
	 */
	private Object _connection_mutex = new Object();
	private boolean _isInitialized;
	/**
	 * Sleep times in milliseconds between failed starts in Run, used in turn and then cycled. The
	 * array is also handed to the client manager's EstablishConnection. WindUpTask fills it with
	 * zeros.
	 */
	private int[] _connectionRetryInterval = new int[]
	{
		1000, 2000, 3000, 4000, 5000
	};

	/**
	 * Replaced, created or stopped only while _stateTransferMutex is held.
	 */
	private StateTransferManager _stateTransferManager;
	private Object _stateTransferMutex = new Object();
	/**
	 * Counter appended to a random UUID to build keys for operations that arrive without one.
	 */
	private long _uniqueKeyNumber;
	private Latch _initializationStatusLatch = new Latch(UNINITIALIZED);

	public BridgeReplicator(Quavora.NCache.Common.Logger.ILogger NCacheLog, CacheBase cache)
	{
		_ncacheLog = NCacheLog;
		
		_cache = cache;
		_isStartReplication = false;
	}

	public final CacheBase getSourceCache()
	{
		return _cache;
	}

	public final void setSourceCache(CacheBase value)
	{
		_cache = value;
	}

	/**
	 * Reports true once the bridge has reported stopping, whatever _isInitialized holds.
	 */
	public final boolean getIsInitialized()
	{
		if (_wasBridgeStopped)
		{
			return true;
		}
		return _isInitialized;
	}

	/**
	 * Created and started by Initialize, and adjusted to the bridge's time by
	 * SynchronizeTimeWithBridge. State transfer uses it to timestamp entries.
	 */
	public SynchronizedHPClock _synchronizedHPClock;
	private ITimeSynchronizer _timeSynchronizer;
	/**
	 * Filled by Start from the cache. StartClientManager hands these values to the client manager
	 * only where its own values are empty.
	 */
	private String _cacheId = "";
	private String _bridgeSrcCacheId = "";

	public final SynchronizedHPClock getSynchronizedHPClock()
	{
		return _synchronizedHPClock;
	}

	/**
	 * We use this flag to enable and disable replication to the bridge.
	 */
	private boolean _isStartReplication = false;
	public final boolean getIsStartReplication()
	{
		return _isStartReplication;
	}

	/**
	 * Takes _sync_mutex, the same lock used by OnBridgeStopped and OnReplicatorInitialized when
	 * they change this flag.
	 */
	public final void setIsStartReplication(boolean value)
	{
		synchronized (_sync_mutex)
		{
			_isStartReplication = value;
		}
	}
	/**
	 * Set by OnBridgeStopped and never cleared in this class. From then on getIsInitialized
	 * returns true.
	 */
	private boolean _wasBridgeStopped = false;

	/**
	 * We use this flag to determine whether Clear operation has been sent to the Bridge.
	 */
	private boolean _isClearOperationSentToBridge = true;
	/**
	 * Lock held for writes to _isStartReplication and _isClearOperationSentToBridge.
	 */
	private Object _sync_mutex = new Object();

	public final boolean getIsClearOperationSentToBridge()
	{
		return _isClearOperationSentToBridge;
	}

	public final void setIsClearOperationSentToBridge(boolean value)
	{
		synchronized (_sync_mutex)
		{
			_isClearOperationSentToBridge = value;
		}
	}

	/**
	 * We use this flag to determine whether the cache is the coordinator.
	 */
	private boolean _isCoordinator = false;
	public final void setIsCoordinator(boolean value)
	{
		_isCoordinator = value;
	}
	public final boolean getIsCoordinator()
	{
		return _isCoordinator;
	}

	/**
	 * We use this latch to determine the availablity of the Bridge. Cluster is prevented from queuing the bridge operations in case it is passive or disconnected.
	 */
	private Latch _replicatorStatus = new Latch((byte) (PASSIVE | DISCONNECTED));

	public Latch getReplicatorStatus()
	{
		return _replicatorStatus;
	}

	/**
	 * Replaces the latch object that the status methods and Dequeue check from then on.
	 */
	public void setReplicatorStatus(Latch _replicatorStatus)
	{
		this._replicatorStatus = _replicatorStatus;
	}

	/**
	 * Starts as RUNNING. WindUpTask moves it to SHUTDOWN_INITIATED, and Run moves it to
	 * SHUTDOWN_COMPLETED once the queue is empty.
	 */
	private Latch _shutdownStatusLatch = new Latch(RUNNING);
	private final static byte RUNNING = 0x1;
	private final static byte SHUTDOWN_INITIATED = 0x2;
	private final static byte SHUTDOWN_COMPLETED = 0x4;

	/**
	 * Zeroes the batch delay and the retry intervals so no loop keeps sleeping. It then sets
	 * SHUTDOWN_INITIATED before waking Run and any TryEstablishConnection waiter, so a woken
	 * thread sees the new state. Finally it stops the state transfer. Run then flushes or hands
	 * off the queue and sets SHUTDOWN_COMPLETED.
	 */
	@Override
	public final void WindUpTask()
	{
		getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "WindUp Task Started.");

		if (_queue != null)
			getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "Async Bridge Replicator Queue Count: " + _queue.getCount());

		_syncDelayInterval = 0;
		Arrays.fill(_connectionRetryInterval, 0);

		_shutdownStatusLatch.SetStatusBit(SHUTDOWN_INITIATED, RUNNING);

		synchronized (_wait_mutex)
		{
			Monitor.pulse(_wait_mutex);
		}

		synchronized (_connection_mutex)
		{
			Monitor.pulse(_connection_mutex);
		}

		if (_stateTransferManager != null)
		{
			getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "State Transfer task is Stopped.");
			_stateTransferManager.Stop();
		}

		getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "WindUp Task Ended.");
	}

	/**
	 * Takes the interval in seconds and converts it to milliseconds for the latch; for example, 10
	 * waits up to 10000 ms. It returns on SHUTDOWN_COMPLETED or on timeout, and logs any
	 * operations still queued.
	 */
	@Override
	public final void WaitForShutDown(long interval)
	{
		getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "Waiting for shutdown task completion.");

		_shutdownStatusLatch.WaitForAny(SHUTDOWN_COMPLETED, interval * 1000);

		if (_queue != null && _queue.getCount() > 0)
			getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "Remaining Async Bridge Replicator operations: " + _queue.getCount());

		getNCacheLog().CriticalInfo("AsyncBridgeReplicator", "Shutdown task completed.");
	}

	/**
	 * Reads the bridge id from the "id" property, which becomes null unless it is a String. The
	 * client manager, with its initialized and reconnected events, is created only on the first
	 * call. The client manager's callbacks are wired to this class's handlers, and the shared
	 * clock is created once and started. Any failure is logged and rethrown.
	 */
	public final void Initialize(HashMap properties) throws Exception
	{
		try
		{
			if (properties == null)
			{
				throw new ConfigurationException("Bridge configuration can not be null");
			}
			_bridgeId = (String) ((properties.get("id") instanceof String) ? properties.get("id") : null);
			if (_clientMgr == null)
			{
				NEvent bridgeInitializedEvent = new NEvent("BridgeReplicatorInitializedCallback", _ncacheLog);

				bridgeInitializedEvent.addNEventListners(new NEventStart()
				{
					
					public Object hanleEvent(Object... obj) throws SocketException, Exception
					{
						// The initialized event carries one Boolean saying whether replication to
						// the bridge should run.
						OnReplicatorInitialized((Boolean) obj[0]);
						return null;
					}
				}, null);

				NEvent reconnectedEvent = new NEvent("ReconnectedWithBridge", _ncacheLog);
				reconnectedEvent.addNEventListners(new NEventStart()
				{
					
					public Object hanleEvent(Object... obj) throws SocketException, Exception
					{
						OnReconnectedToBridge();
						return null;
					}
				}, null);

				_clientMgr = new BridgeClientManager(getNCacheLog(), bridgeInitializedEvent, reconnectedEvent);
			}

			_clientMgr.Initialize(properties);
			_clientMgr.addBridgeFunctionalListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					OnBridgeBecomeFunctional();
					return null;
				}
			}, null);

			_clientMgr.addQueueFullListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					OnQueueFull();
					return null;
				}
			}, null);

			_clientMgr.addStartStateTransferListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					OnStartStateTransfer();
					return null;
				}
			}, null);

			_clientMgr.addBridgeStoppedListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					OnBridgeStopped();
					return null;
				}
			}, null);

			_clientMgr.addBridgeClearOperationEnqueuedListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					OnClearOperationEnqueuedCallback();
					return null;
				}
			}, null);

			_clientMgr.addreplicatorStatusListner(new NEventStart()
			{
				
				public Object hanleEvent(Object... obj) throws SocketException, Exception
				{
					// The status event carries the bridge role that OnGetReplicatorStatus applies
					// to the latch.
					OnGetReplicatorStatus((BridgeReplicatorRole) obj[0]);
					return null;
				}
			}, null);



			if (_synchronizedHPClock == null)
			{
				_synchronizedHPClock = new SynchronizedHPClock();
			}

			_synchronizedHPClock.Start();

		}
		catch (Exception ex)
		{
			getNCacheLog().Error("BridgeReplicator.Initialize", ex.toString());
			throw ex;
		}
	}

	private void OnQueueFull()
	{
		// the bridge queue is full; mark the replicator non-functional and stop the state transfer.
		_initializationStatusLatch.SetStatusBit(NONFUNCTIONAL, FUNCTIONAL);
		StopStateTransfer();

	}
	/**
	 * Set when the status goes from connected to disconnected. On the next reconnection
	 * SetReplicatorStatus clears it and asks the bridge for a state transfer. A failed request
	 * sets it again, so the following reconnection retries.
	 */
	private boolean _disConnectedOnce = false;

	/**
	 * Lets Dequeue hand out operations again; while the flag is false, Dequeue returns nothing.
	 */
	private void OnClearOperationEnqueuedCallback()
	{
		synchronized (_sync_mutex)
		{
			_isClearOperationSentToBridge = true;
		}
	}

	/**
	 * Same choice as StateTrasnferStart, but without taking _stateTransferMutex first. Each of the
	 * called methods takes it itself.
	 */
	private void OnStartStateTransfer()
	{
		if (_stateTransferManager == null)
		{
			StartStateTransfer();
		}
		else
		{
			RestartStateTransfer();
		}
	}

	/**
	 * Turns replication off, marks the bridge as stopped and wakes Run from its wait. Exceptions
	 * are logged.
	 */
	private void OnBridgeStopped()
	{
		try
		{
			synchronized (_sync_mutex)
			{
				_isStartReplication = false;
			}

			_wasBridgeStopped = true;
			synchronized (_wait_mutex)
			{
				Monitor.pulse(_wait_mutex);
			}
		}
		catch (Exception ex)
		{
			getNCacheLog().CriticalInfo("BridgeReplicator.OnBridgeStopped", ex.toString());
		}
	}

	/**
	 * Empties the queue under the writer lock.
	 */
	private void Clear()
	{
		try
		{
			_rwLock.AcquireWriterLock();
			_queue.Clear();
		}
		finally
		{
			_rwLock.ReleaseWriterLock();
		}
	}

	/**
	 * Called by the client manager when the bridge becomes functional.
	 */
	private void OnBridgeBecomeFunctional()
	{
		// Swaps NONFUNCTIONAL for FUNCTIONAL, then restarts the state transfer. That restart acts
		// only if a manager exists and the status is ACTIVE and CONNECTED.
		_initializationStatusLatch.SetStatusBit(FUNCTIONAL, NONFUNCTIONAL);

		RestartStateTransfer();
	}

	/**
	 * Starts from the current bits and applies the single change the role names. For example, with
	 * ACTIVE and DISCONNECTED set, a Connected role yields active and connected.
	 * SetReplicatorStatus then swaps in CONNECTED and may ask for a state transfer.
	 */
	private void OnGetReplicatorStatus(BridgeReplicatorRole bridgeReplicatorRoleEvent)
	{
		byte activeStatus = _replicatorStatus.IsAnyBitsSet(ACTIVE) ? ACTIVE : PASSIVE;
		byte connectivityStatus = _replicatorStatus.IsAnyBitsSet(CONNECTED) ? CONNECTED : DISCONNECTED;

		switch (bridgeReplicatorRoleEvent)
		{
			case Active:
			{
				activeStatus = ACTIVE;
				break;
			}

			case Passive:
			{
				activeStatus = PASSIVE;
				break;
			}

			case Disconnected:
			{
				connectivityStatus = DISCONNECTED;
				break;
			}

			case Connected:
			{
				connectivityStatus = CONNECTED;
				break;
			}
		}

		ReplicatorStatusInfo replicatorStatusInfo = new ReplicatorStatusInfo();

		replicatorStatusInfo.setIsActive(activeStatus == ACTIVE);
		replicatorStatusInfo.setIsConnected(connectivityStatus == CONNECTED);

		SetReplicatorStatus(replicatorStatusInfo);
	}

	// #region ---------------- State Transfer ----------------

	/**
	 * Initiates the transfer of data from the source clsuetr server to the bridge server.
	 */
	public void StateTrasnferStart()
	{
		// The inner methods lock the same mutex again. Java monitors are reentrant, so the nested
		// locking does not block.
		synchronized (_stateTransferMutex)
		{
			if (_stateTransferManager == null)
				StartStateTransfer();
			else
				RestartStateTransfer();
		}
	}

	/**
	 * Does nothing unless no manager exists and both ACTIVE and CONNECTED are set. A call made
	 * while passive or disconnected is dropped, not deferred.
	 */
	public final void StartStateTransfer()
	{
		synchronized (_stateTransferMutex)
		{
			if (_stateTransferManager == null)
			{
				if (_replicatorStatus.AreAllBitsSet((byte) (ACTIVE | CONNECTED)))
				{
					_stateTransferManager = new StateTransferManager(this, _cache, getNCacheLog());
					_stateTransferManager.Start();
				}
			}
		}
	}

	/**
	 * A live manager that has not yet finished negotiating is left running. A manager whose thread
	 * has ended, or that has already started transferring, is stopped, discarded and replaced by a
	 * fresh one.
	 */
	public void RestartStateTransfer()
	{
		synchronized (_stateTransferMutex)
		{
			if (_stateTransferManager != null)
			{
				if (_replicatorStatus.AreAllBitsSet((byte) (ACTIVE | CONNECTED)))
				{
					boolean needRestart = true;

					if (_stateTransferManager.getIsAlive())
					{
						if (!_stateTransferManager.getHasInitiatedStateTransfer())
						{
							// if it is alive but has not initiated the state
							// transfer
							// let it continue
							needRestart = false;
						}
					}

					if (needRestart)
					{
						StopStateTransfer();
						_stateTransferManager = null;
						StartStateTransfer();
					}
				}
			}
		}
	}

	/**
	 * Stops the thread but keeps the manager object, so a later restart replaces it instead of
	 * creating the first one.
	 */
	public final void StopStateTransfer()
	{
		synchronized (_stateTransferMutex)
		{
			if (_stateTransferManager != null)
			{
				_stateTransferManager.Stop();
			}
		}
	}

	/**
	 * Returns whether the replicator is initialized: the client manager started and the time
	 * synchronization with the bridge succeeded. Only then is the init latch set and the bridge's
	 * status applied; otherwise Run calls this again.
	 */
	private boolean StartClientManager()
	{
		boolean isStarted = false;
		boolean isTimeSyncWithBridge = false;
		ReplicatorStatusInfo replicatorStatusInfo = null;
		try
		{
			if (_clientMgr != null)
			{
				// Fills the ids only when the client manager has none, so values it already holds
				// are kept.
				if (DotNetToJavaStringHelper.isNullOrEmpty(_clientMgr.getSrcCacheUniqueID()))
				{
					_clientMgr.setSrcCacheUniqueID(_bridgeSrcCacheId);
				}

				if (DotNetToJavaStringHelper.isNullOrEmpty(_clientMgr.getCacheID()))
				{
					_clientMgr.setCacheID(_cacheId);
				}

				// A client manager that connected on an earlier pass is kept: that pass's time
				// synchronization failed, and only it is tried again.
				if (!_clientMgr.getIsStarted())
				{
					_clientMgr.Start();
				}

				isStarted = _clientMgr.getIsStarted();
				if (isStarted)
				{
					getNCacheLog().CriticalInfo("BridgeReplicator.StartClientManager", "connected to bridge successfully");
				}
			}


			// Synchronize local node with clock of bridge.
			if (_synchronizedHPClock != null && isStarted)
			{
				// Time synchronization is attempted only after a successful start. A failure
				// leaves the replicator uninitialized for this pass.
				isTimeSyncWithBridge = SynchronizeTimeWithBridge();
			}

			if (isStarted)
			{
				replicatorStatusInfo = GetReplicatorStatusFromBridge();
			}

		}
		catch (Exception ex)
		{
			if (_ncacheLog.getIsErrorEnabled())
			{
				_ncacheLog.Error("BridgeReplicator.StartClientManager()", "Error: " + ex.getMessage());
			}
		}

		// If an exception was thrown, the flags keep the values they had at that point. For
		// example, a start that succeeded followed by a failed status fetch still counts as
		// initialized when the clock was synchronized.
		_isInitialized = isStarted && isTimeSyncWithBridge;

		if (_isInitialized)
		{
			_initializationStatusLatch.SetStatusBit(INITIALIZED, UNINITIALIZED);
			// The status can be null if the bridge gave none. SetReplicatorStatus then changes
			// nothing, and the latch stays at its initial PASSIVE and DISCONNECTED.
			SetReplicatorStatus(replicatorStatusInfo);

		}
		return _isInitialized;
	}

	/**
	 * Invoked when the connection with the bridge is re-established.
	 */
	private void OnReconnectedToBridge()
	{
		// Reads the bridge's current role and connectivity and applies them to the latch. Errors
		// are only logged.
		try
		{
			ReplicatorStatusInfo replicatorStatusInfo = GetReplicatorStatusFromBridge();

			if (replicatorStatusInfo != null)
			{
				SetReplicatorStatus(replicatorStatusInfo);
			}
		}
		catch (Exception ex)
		{
			if (_ncacheLog.getIsErrorEnabled())
			{
				_ncacheLog.Error("BridgeReplicator.OnReconnectedToBridge()", "Error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Makes up to four attempts and returns null when there is no client manager or all attempts
	 * fail. After a failure with the connection down, TryEstablishConnection(true) reconnects, and
	 * that call fetches and applies the status itself. During shutdown it throws
	 * OperationFailedException from inside the catch block, which ends this loop and propagates to
	 * the caller.
	 */
	private ReplicatorStatusInfo GetReplicatorStatusFromBridge() throws OperationFailedException
	{
		int retryCount = 0;
		ReplicatorStatusInfo info = null;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					info = _clientMgr.GetReplicatorStatusInfo();
				}
				break;
			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.ReplicatorStatusInfo", "connection with bridge lost");
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
					getNCacheLog().Error("BridgeReplicator.ReplicatorStatusInfo", ex.toString());

				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.ReplicatorStatusInfo", ex.toString());
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
		}
		return info;
	}

	/**
	 * Changes a bit only when the reported state differs from the current one, and ignores a null
	 * report. Becoming passive or disconnected clears the queue, so operations queued before the
	 * change are never sent. Reconnecting after an earlier disconnect also asks the bridge for a
	 * new state transfer.
	 */
	private void SetReplicatorStatus(ReplicatorStatusInfo replicatorStatusInfo)
	{
		boolean stopReplication = false;
		if (replicatorStatusInfo != null)
		{
			if (replicatorStatusInfo.getIsActive())
			{
				if (_replicatorStatus.IsAnyBitsSet(PASSIVE))
				{
					if (_ncacheLog != null)
						_ncacheLog.CriticalInfo("BridgeReplicator", "cache status for bridge is changed from passive to active");

					_replicatorStatus.SetStatusBit(ACTIVE, PASSIVE);
				}
			}
			else
			{
				if (_replicatorStatus.IsAnyBitsSet(ACTIVE))
				{
					if (_ncacheLog != null)
						_ncacheLog.CriticalInfo("BridgeReplicator", "cache status for bridge is changed from active to passive");

					stopReplication = true;
					_replicatorStatus.SetStatusBit(PASSIVE, ACTIVE);
				}
			}

			if (replicatorStatusInfo.getIsConnected())
			{
				if (_replicatorStatus.IsAnyBitsSet(DISCONNECTED))
				{
					if (_ncacheLog != null)
						_ncacheLog.CriticalInfo("BridgeReplicator", "cache status for bridge is changed from disconnected to connected");


					_replicatorStatus.SetStatusBit(CONNECTED, DISCONNECTED);

					if (_disConnectedOnce)
					{
						_disConnectedOnce = false;

						// request the state transfer again
						Thread requestThread = new Thread(new Runnable()
						{
							public void run()
							{
								try
								{
									RequestForStateTransferAsynchronusly(null);
								}
								catch (Exception ex)
								{
								}
							}
						});

						requestThread.setDaemon(true);
						requestThread.start();
					}
				}
			}
			else
			{
				if (_replicatorStatus.IsAnyBitsSet(CONNECTED))
				{
					_disConnectedOnce = true;
					if (_ncacheLog != null)
					{
						_ncacheLog.CriticalInfo("BridgeReplicator", "cache status for bridge is changed from connected to disconnected");
					}

					stopReplication = true;
					_replicatorStatus.SetStatusBit(DISCONNECTED, CONNECTED);
				}
			}

			if (stopReplication)
			{
				StopReplicationToBridge();
			}
		}
	}

	/**
	 * Drops every queued operation while holding the monitor Run waits on.
	 */
	private void StopReplicationToBridge()
	{
		synchronized (_wait_mutex)
		{
			if (_queue != null)
				_queue.Clear();
		}
	}

	// #endregion

	public final boolean getIsRunning()
	{
		// True whenever a thread object exists, even after its Run has returned. Stop sets it back
		// to null.
		return _thread != null ? true : false;
	}

	/**
	 * Reads both ids from the cache, which must be a ClusterCacheBase. It stops and joins any live
	 * replication thread, then starts a new daemon thread with _threadAlive set to true before it
	 * runs.
	 */
	public final void Start()
	{
		if (_cache != null)
		{
			_bridgeSrcCacheId = ((ClusterCacheBase) _cache).getBridgeSourceCacheId();
			_cacheId = _cache.getName();
		}

		if (_thread != null && _thread.isAlive())
		{
			try
			{
				getNCacheLog().Flush();
				_threadAlive = false;
				_thread.interrupt();
				_thread.join();
				_thread = null;
			}
			catch (Exception ex)
			{

			}
		}

		_thread = new Thread(new Thread(new Runnable()
		{
			public void run()
			{
				Run();
			}
		}));
		_thread.setName("BridgeReplicator");
		_thread.setDaemon(true);

		_threadAlive = true;
		_thread.start();
	}

	public final void Stop()
	{
		if (_thread != null && _thread.isAlive())
		{
			try
			{
				getNCacheLog().Flush();
				_threadAlive = false;
				_thread.interrupt();
				_thread.join();
				_thread = null;
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Sets the local clock to the bridge's time. Returns false on any failure, and
	 * StartClientManager then leaves the replicator uninitialized until a later try succeeds.
	 */
	public final boolean SynchronizeTimeWithBridge()
	{
		boolean isSynchronized = false;
		try
		{
			_timeSynchronizer = new TimeSynchronizer();
			_timeSynchronizer.Iniatialize(_clientMgr);
			// Passes the local synchronized time to the synchronizer and receives the bridge's
			// time, which then becomes the clock's reference.
			HPTime currentBridgeTime = _timeSynchronizer.GetServerTime(_synchronizedHPClock.GetCurrentTime());
			_synchronizedHPClock.SynchronizeTime(currentBridgeTime);
			currentBridgeTime = null;
			_timeSynchronizer = null;
			isSynchronized = true;
		}
		catch (Exception ex)
		{
			if (_ncacheLog.getIsErrorEnabled())
			{
				_ncacheLog.Error("BridgeReplicator.SynchronizeTimeWithBridge()", "Error: " + ex.getMessage());
			}
		}

		return isSynchronized;
	}
	/**
	 * Cleared by Stop and Start before interrupting the thread, so Run's loop and its interrupt
	 * handler exit instead of continuing.
	 */
	private boolean _threadAlive = true;

	/**
	 * Thread which periodically checks for the pending required to be replicated.
	 */
	private void Run()
	{

		int totalOperationSize = 0;
		ArrayList operationList = new ArrayList();
		Date startTime = new Date(0);
		TimeSpan timeDiff = new TimeSpan();
		long passedInterval = 0;
		int retryCount = 0;

		// Number of operations replicated to the bridge.
		long itemsReplicated = 0;

		// Start state transfer only when client manager has been initialized and connected for the first time.
		boolean firstTimeInitialized = true;

		try
		{
			while (_queue != null && _threadAlive)
			{
				try
				{
					// Re-initializes whenever the client manager has not started or the last start
					// did not finish time synchronization.
					if (!_clientMgr.getIsStarted() || !_isInitialized)
					{
						if (!StartClientManager())
						{
							// During shutdown, with no connection and nothing queued, Run marks
							// shutdown as complete and exits.
							if (_queue.getCount() == 0 && _shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
							{
								_shutdownStatusLatch.SetStatusBit(SHUTDOWN_COMPLETED, SHUTDOWN_INITIATED);
								return;
							}

							if (!_shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
							{
								// The sleep cycles through the intervals. On the sixth failure
								// retryCount is 5, is reset to 0, and Run sleeps 1000 ms. During
								// shutdown there is no sleep, and Run goes on to drain the queue
								// without a connection.
								if (retryCount >= _connectionRetryInterval.length)
								{
									retryCount = 0;
								}
								Thread.sleep(_connectionRetryInterval[retryCount]);
								retryCount++;

								continue;
							}
						}
						else if (firstTimeInitialized)
						{
							// The first state-transfer request is sent only by the coordinator of
							// a clustered cache. The flag is cleared only then, so another node
							// asks on a later initialization once it is coordinator.
							if (_cache.getContext().getIsClusteredImpl())
							{
								if (((ClusterCacheBase) _cache).getCluster().getIsCoordinator())
								{
									firstTimeInitialized = false;
									RequestForStateTransfer();
								}
							}
						}
					}

					startTime = new Date();
					passedInterval = 0;

					// Fills the batch until its size exceeds _bulkOpSizeThreshhold or
					// _syncDelayInterval milliseconds have passed since the batch began. An empty
					// batch waits with no time limit until pulsed; a partly filled one waits only
					// for the rest of the delay.
					do
					{
						IOptimizedQueueOperation operation = Dequeue();
						if (operation != null)
						{
							totalOperationSize += operation.getSize();
							operationList.add(operation);
						}
						else
						{
							if (operationList.isEmpty())
							{
								if (_queue.getCount() == 0 && _shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
								{
									_shutdownStatusLatch.SetStatusBit(SHUTDOWN_COMPLETED, SHUTDOWN_INITIATED);
									return;
								}

								synchronized (_wait_mutex)
								{
									// The count is checked again while holding the monitor.
									// EnqueueOperation pulses under the same monitor after adding,
									// so a pulse cannot land between this check and the wait.
									if (_queue.getCount() == 0)
									{
										Monitor.wait(_wait_mutex);
									}
								}
							}
							else
							{
								timeDiff = TimeSpan.Subtract(new Date(), startTime);
								passedInterval = (long) timeDiff.getTotalMiliSeconds();

								int waitInterval = (int) (_syncDelayInterval - passedInterval);
								if (!_shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED) && waitInterval > 0)
								{
									synchronized (_wait_mutex)
									{
										Monitor.wait(_wait_mutex, waitInterval);
									}
								}
							}
						}
						timeDiff = TimeSpan.Subtract(new Date(), startTime);
						passedInterval = (long) timeDiff.getTotalMiliSeconds();
					} while (totalOperationSize <= _bulkOpSizeThreshhold && passedInterval < _syncDelayInterval);

					/*
					 * Once we have the batch of operations, check whether the replicator is active and connected to the bridge and send them.
					 */
					if (_replicatorStatus.AreAllBitsSet((byte) (ACTIVE | CONNECTED)))
					{
						if (operationList.size() > 0)
						{
							boolean isClearOperationInArray = false;
							itemsReplicated += operationList.size(); //Add only non NULL operations

							RefObject<Boolean> isClearOperationInArrayRef = new RefObject(isClearOperationInArray);
							// During shutdown the batch goes to the cache through
							// NotifyBridgeReplicatorOperation instead of to the bridge.
							if (_shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
							{
								SendBridgeOperationsToNextCoordinator(operationList);
							}
							else
							{
								BridgeOperation[] bridgeOperations = GetBridgeOperationArray(operationList, isClearOperationInArrayRef);
								isClearOperationInArray = isClearOperationInArrayRef.argvalue;
								DoBridgeOperation(bridgeOperations, isClearOperationInArray);
							}
							// reseting the batch values
							totalOperationSize = 0;
							operationList.clear();
						}
					}
				}
				catch (InterruptedException ie)
				{
					// An interrupt while the thread should keep running is ignored. Otherwise it
					// is rethrown to the outer handler, which logs that the replicator stopped.
					if (!_threadAlive)
					{
						throw ie;
					}
				}
				catch (OperationFailedException ex)
				{
					// This message comes from TryEstablishConnection during the retries, so the
					// unsent batch is handed to the cache. Any other OperationFailedException
					// leaves the batch for the next pass.
					if (ex.getMessage().contains("Shutdown is started"))
					{
						SendBridgeOperationsToNextCoordinator(operationList);
						totalOperationSize = 0;
						operationList.clear();
					}
				}
				catch (Exception ex)
				{
					// Any other failure is logged and the loop continues with the batch still
					// held.
					getNCacheLog().Error("BridgeReplicator.Run", ex.toString());
				}
			}
		}
		catch (InterruptedException ie)
		{
			if (getNCacheLog().getIsInfoEnabled())
			{
				getNCacheLog().Info("BridgeReplicator.Run", "bridge replicator stopped");
			}
		}
		catch (Exception ex)
		{
			getNCacheLog().Error("BridgeReplicator.Run", "bridge replicator stopped. Error" + ex.toString());
		}
	}

	private void RequestForStateTransfer() throws Exception
	{
		if (_clientMgr != null)
		{
			_clientMgr.RequestForStateTranfer();
		}
	}

	private void RequestForStateTransferAsynchronusly(Object arg)
	{
		try
		{
			RequestForStateTransfer();
		}
		catch (Exception ex)
		{
			// The next connect after a disconnect asks again.
			_disConnectedOnce = true;
			getNCacheLog().Error("BridgeReplicator.RequestForStateTransferAsynchronusly", ex.toString());
		}
	}

	private void SendBridgeOperationsToNextCoordinator(ArrayList operations)
	{
		_cache.NotifyBridgeReplicatorOperation(operations);
	}

	/**
	 * One in-memory logger per source cache name, created on first use and kept for reuse.
	 */
	private HashMap<String, InMemoryLogger> _inMemoryLoggers = new HashMap<String, InMemoryLogger>();

	public final InMemoryLogger GetLogger(String srcCache)
	{
		InMemoryLogger logger = null;
		synchronized (_inMemoryLoggers)
		{
			if (_inMemoryLoggers.containsKey(srcCache))
			{
				logger = _inMemoryLoggers.get(srcCache);
			}
			else
			{
				logger = new InMemoryLogger();
				logger.Initialize(srcCache, "To Bridge", getNCacheLog());
				_inMemoryLoggers.put(srcCache, logger);
			}
		}
		return logger;
	}

	/**
	 * Converts the batch to an array and reports through the RefObject whether any element is a
	 * Clear. The elements come from Dequeue, which returns only BridgeOperation instances.
	 */
	private BridgeOperation[] GetBridgeOperationArray(ArrayList opList, RefObject<Boolean> isClearInList)
	{
		BridgeOperation[] operations = null;

		isClearInList.argvalue = false;

		if (opList != null && opList.size() > 0)
		{
			operations = new BridgeOperation[opList.size()];
			for (int i = 0; i < opList.size(); i++)
			{
				operations[i] = (BridgeOperation) ((opList.get(i) instanceof BridgeOperation) ? opList.get(i) : null);
				if (operations[i].getOpCode() == BridgeOpCodes.Clear)
				{
					isClearInList.argvalue = true;
				}
				if (DebugAnalysis.getEnableDetailLogging())
				{
					GetLogger(_cacheId).Add((String) operations[i].getKey(), operations[i]);
				}
			}
		}
		return operations;
	}

	/**
	 * Starts a connection attempt and blocks on _connection_mutex until OnConnectionEstablished or
	 * WindUpTask pulses it. If shutdown has begun, it throws OperationFailedException after
	 * waking.
	 */
	public final void TryEstablishConnection() throws Exception
	{
		if (_clientMgr != null)
		{
			synchronized (_connection_mutex)
			{
				ConnectionEstablishedCallback connectionEstablished = new ConnectionEstablishedCallback()
				{
					public void invoke()
					{
						OnConnectionEstablished();
					}
				};

				_clientMgr.EstablishConnection(_connectionRetryInterval, connectionEstablished);

				try
				{
					Monitor.wait(_connection_mutex);
				}
				catch (Exception ex)
				{
					throw ex;
				}
			}

			if (_shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
			{
				throw new OperationFailedException("Shutdown is started");
			}
		}
	}

	/**
	 * Try to establish connection to the bridge.
	 */
	public void TryEstablishConnection(boolean waitForConnection) throws OperationFailedException
	{
		if (_clientMgr != null)
		{
			_clientMgr.EstablishConnection(waitForConnection);

			if (_clientMgr.getIsConnected())
			{
				SetReplicatorStatus(GetReplicatorStatusFromBridge());
			}

		}

		if (_shutdownStatusLatch.IsAnyBitsSet(SHUTDOWN_INITIATED))
		{
			throw new OperationFailedException("Shutdown is started");
		}
	}

	/**
	 * Pulse can be called multilple times. We dont ensure pulsing only one time.
	 */
	public final void OnConnectionEstablished()
	{
		synchronized (_connection_mutex)
		{
			Monitor.pulse(_connection_mutex);
		}
	}

	/**
	 * Invoked when the client manager is done initializing; enables or disables replication to the bridge.
	 */
	public final void OnReplicatorInitialized(boolean startReplicationToBridge)
	{
		synchronized (_sync_mutex)
		{
			_isStartReplication = startReplicationToBridge;
		}
	}

	/**
	 * Try do operationin the array to the bridge.
	 */
	private void DoBridgeOperation(Object[] operations, boolean IsClearInArray) throws GeneralFailureException,
			ConnectionLostException, Exception
	{
		int retryCount = 0;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					_clientMgr.HybridBulk(operations);
				}
				break;
			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.DoBridgeOperation", "connection with bridge lost");

				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.DoBridgeOperation", ex.toString());

				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
		}

		ContinueReplicationToBridge(IsClearInArray);
	}

	/**
	 * Secure call to GetStateTransferInfo
	 */
	private StateTransferInfo GetStateTransferInfo() throws Exception
	{
		// Uses the same retry pattern as DoBridgeOperation. InterruptedException is rethrown here
		// so that Stop can end a state transfer waiting on this call.
		int retryCount = 0;
		StateTransferInfo info = null;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					info = _clientMgr.GetStateTansferInfo();
				}
				break;
			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.GetStateTransferInfo", "connection with bridge lost");
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
			catch (InterruptedException ie)
			{
				throw ie;
			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.GetStateTransferInfo", ex.toString());

				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
		}
		return info;
	}

	/**
	 * Secure call to EndOfStateTransfer
	 */
	private void SignalEndOfSateTransfer() throws Exception
	{
		// Tells the bridge that all transfer data has been sent, using the same four-attempt retry
		// pattern.
		int retryCount = 0;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					_clientMgr.SignalEndOfStateTransfer();
				}
				break;
			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.SignalEndOfSateTransfer", "connection with bridge lost");
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.SignalEndOfSateTransfer", ex.toString());

				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
		}
	}

	/**
	 * Secure call to SendTransferableKeyList
	 */
	private void SendTransferableKeyList(ArrayList keyList) throws Exception
	{
		// Sends the list of keys that the state transfer will send, using the same four-attempt
		// retry pattern.
		int retryCount = 0;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					_clientMgr.SendTansferableKeyList(keyList);
				}
				break;

			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.SendTransferableKeyList", "connection with bridge lost");
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.SendTransferableKeyList", ex.toString());

				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}
		}

	}

	/**
	 * Secure call to GetTransferableKeyList
	 */
	private ArrayList GetTransferableItemsKeyList() throws Exception
	{
		// Returns null when there is no client manager or every attempt fails.
		int retryCount = 0;
		ArrayList keyList = null;
		while (retryCount <= _bulkOpFailureRetryThreshhold)
		{
			try
			{
				retryCount++;
				if (_clientMgr != null)
				{
					keyList = _clientMgr.GetTansferableKeyList();
				}
				break;
			}
			catch (ConnectionLostException ce)
			{
				getNCacheLog().Error("BridgeReplicator.GetTransferableItemsKeyList", "connection with bridge lost");
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);

			}
			catch (Exception ex)
			{
				getNCacheLog().Error("BridgeReplicator.GetTransferableItemsKeyList", ex.toString());

				if (_clientMgr != null && !_clientMgr.getIsConnected())
					TryEstablishConnection(true);
			}

		}
		return keyList;
	}

	/**
	 * Passes each element, in order, to the single-operation overload while holding the writer
	 * lock. Each one then goes through that overload's checks.
	 */
	public final void EnqueueOperation(BridgeOperation[] operations)
	{
		if(_queue != null && operations != null)
		{
		try
		{
			_rwLock.AcquireWriterLock();
			for (int i = 0; i < operations.length; i++)
			{
				EnqueueOperation(operations[i]);
			}
		}
		finally
		{
			_rwLock.ReleaseWriterLock();
		}
		}
	}

	/**
	 * Uses the operation's own key as the queue key.
	 */
	public final void EnqueueOperation(BridgeOperation operation)
	{
		EnqueueOperation(operation, operation.getKey());
	}

	public final void EnqueueOperation(BridgeOperation operation, Object key)
	{
		// Operations are accepted only after initialization or while functional, and only when
		// ACTIVE and CONNECTED. Otherwise they are silently dropped.
		if (_queue != null && _initializationStatusLatch.IsAnyBitsSet((byte) (INITIALIZED | FUNCTIONAL)) && _replicatorStatus.AreAllBitsSet((byte) (ACTIVE | CONNECTED)))
		{
			try
			{
				_rwLock.AcquireWriterLock();

				if (operation != null && operation.getOpCode() == BridgeOpCodes.Clear)
				{
					// A Clear gets a fixed key and a size one above the batch limit, so Run closes
					// its batch right after it. It also empties the queue and the pending
					// state-transfer keys. On a non-coordinator it is not queued; instead the flag
					// is set to false, which holds back Dequeue until the clear callback arrives.
					operation.setKey("$!Clear@NCache-1");
					operation.setSize(_bulkOpSizeThreshhold + 1);
					if (DebugAnalysis.getEnableDetailLogging())
						BridgeActivityMonitor.getBridgeMonitor(_cacheId + _clientMgr.getSrcCacheUniqueID() + "--ToBridge").NodeActivity((String) operation.getKey(), operation);

					_queue.Clear();

					if (_stateTransferManager != null)
					{
						_stateTransferManager.Clear();
						_stateTransferManager.Stop();
					}

					if (_cache.getContext().getIsClusteredImpl())
					{
						// if the current cache instance is not coordinator then let the coordinator send this clear operation to the bridge.
						if (!((ClusterCacheBase) _cache).getCluster().getIsCoordinator())
						{
							_isClearOperationSentToBridge = false;
							return;
						}
					}
				}

				if (key == null)
				{
					// Operations without a key get a random UUID followed by the counter's value,
					// which grows by one per use, for example 0 and then 1.
					key = UUID.randomUUID().toString() + _uniqueKeyNumber++;
				}

				if (DebugAnalysis.getEnableDetailLogging())
					BridgeActivityMonitor.getBridgeMonitor(_cacheId + _clientMgr.getSrcCacheUniqueID() + "--ToBridge").NodeActivity((String) operation.getKey(), operation);
				_queue.Enqueue(key, operation);
				
				// Wakes Run if it is waiting on an empty queue.
				synchronized (_wait_mutex)
				{
					Monitor.pulse(_wait_mutex);
				}
			}
			finally
			{
				_rwLock.ReleaseWriterLock();
				
			}
			
		}
	}

	/**
	 * Returns null when the queue is empty, when the replicator is not ACTIVE and CONNECTED, or
	 * while a Clear has not yet reached the bridge. Run treats null as no work available.
	 */
	private IOptimizedQueueOperation Dequeue() throws Exception
	{
		IOptimizedQueueOperation operation = null;

		if (_queue != null && _queue.getCount() > 0 && _replicatorStatus.AreAllBitsSet((byte) (ACTIVE | CONNECTED)))
		{
			if (_isClearOperationSentToBridge)
			{
				try
				{
					_rwLock.AcquireWriterLock();
					IOptimizedQueueOperation dequeued = _queue.Dequeue();
					operation = (BridgeOperation) ((dequeued instanceof BridgeOperation) ? dequeued : null);
				}
				finally
				{
					_rwLock.ReleaseWriterLock();
				}
			}

		}
		return operation;
	}

	/**
	 * Empties the queue without taking the writer lock.
	 */
	public final void EqueueClearFromBridge()
	{
		if (_queue != null)
		{
			_queue.Clear();
		}
	}

	/**
	 * Tells a clustered cache to continue replication, but only when the batch just sent contained
	 * a Clear.
	 */
	private void ContinueReplicationToBridge(boolean continueReplication) throws GeneralFailureException,
			ConnectionLostException
	{
		if (_cache.getContext().getIsClusteredImpl())
		{
			if (continueReplication)
			{
				((ClusterCacheBase) _cache).ContinueReplcationToBridge(true);
			}
		}
	}

	/**
	 * Stops the state transfer and the replication thread before the queue is cleared and set to
	 * null, then disposes the client manager.
	 */
	public final void dispose() throws Exception
	{
		StopStateTransfer();
		Stop();
		_queue.Clear();
		_queue = null;
		if (_clientMgr != null)
		{
			_clientMgr.dispose();
			_clientMgr = null;
		}
	}
}
