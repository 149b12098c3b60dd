/*
 * Builds the list of remote servers a bridge client may connect to and hands them out in
 * round-robin order. The constructor fills a BridgeConfig either from host names sharing one port
 * or from the public address and port of server mappings. AddServer appends a server unless an
 * equal one, judged by resolved address hash code and port, is already present. getNextServer
 * cycles an index over whatever array is current. The timeout and interval getters turn the
 * seconds held by SocketServerConfig into milliseconds, while the retry count is passed through
 * unscaled.
 */
package Quavora.NCache.BridgeClient.Configuration;

import Quavora.NCache.Config.Mapping;
import Quavora.NCache.Config.ServerMapping;

public class ClientConfiguration
{
	private static String FILENAME = "bridgeclient.conf";
	private static String DIRNAME = "Config";

	/**
	 * current server in the list. Used for Balanced Nodes when reconnecting to
	 * next server
	 */
	private int _currentServer = 0;

	private String _bridgeId;

	/**
	 * Port of the server which has been specified by the user programmatically.
	 */
	private int _serverPort = -1;

	/**
	 * This flag informs if we should use known servers provided in bridge.conf
	 * to balance load
	 */
	private boolean _balanceNodes = true;

	private SocketServerConfig _socketServerConfig = new SocketServerConfig();
	private BridgeConfig _bridgeConfig = new BridgeConfig();

	/**
	 * When serverMapping is null, every host name gets the shared port. A null or empty servers
	 * array leaves the list unset, so getServerCount returns 0 and getNextServer returns null.
	 */
	public ClientConfiguration(String bridgeId, String[] servers, int port, ServerMapping serverMapping)
	{
		_bridgeId = bridgeId;

		if (serverMapping == null)
		{
			if (servers != null && servers.length > 0)
			{
				RemoteServer[] remoteServers = new RemoteServer[servers.length];
				for (int i = 0; i < remoteServers.length; i++)
				{
					remoteServers[i] = new RemoteServer(servers[i], port);
				}
				_bridgeConfig.setRemoteServers(remoteServers);
			}
		}
		else
		{
			if (serverMapping.getMappingServers() != null && serverMapping.getMappingServers().length > 0)
			{
				// Like the servers setting, only the first two mappings are taken.
				RemoteServer[] remoteServers = new RemoteServer[Math.min(serverMapping.getMappingServers().length, 2)];
				// Five mappings give an array of length two holding the first two mappings; a
				// single mapping gives length one.
				for (int i = 0; i < remoteServers.length; i++)
				{
					Mapping mapping = serverMapping.getMappingServers()[i];
					remoteServers[i] = new RemoteServer(mapping.getPublicIP(), mapping.getPublicPort());
				}
				_bridgeConfig.setRemoteServers(remoteServers);

			}
		}
	}

	public final int getServerCount()
	{
		if (_bridgeConfig != null && _bridgeConfig.getRemoteServers() != null)
		{
			return _bridgeConfig.getRemoteServers().length;
		}

		return 0;
	}

	public final boolean getBalanceNodes()
	{
		return _balanceNodes;
	}

	public final void setBalanceNodes(boolean value)
	{
		_balanceNodes = value;
	}

	/**
	 * Equality comes from RemoteServer.equals, which compares resolved address hash codes and
	 * ports. A null server leaves the list unchanged.
	 */
	public final void AddServer(RemoteServer server)
	{
		if (_bridgeConfig != null && server != null)
		{
			boolean contains = false;

			RemoteServer[] servers = _bridgeConfig.getRemoteServers();
			RemoteServer[] newServers = servers;

			if (servers != null)
			{
				for (int i = 0; i < servers.length; i++)
				{
					RemoteServer current = servers[i];
					if (current != null)
					{
						if (current.equals(server))
						{
							contains = true;
						}
					}
				}

				if (!contains)
				{
					// Copies the existing entries into an array one slot longer and puts the new
					// server last; null entries stay null in the copy.
					newServers = new RemoteServer[servers.length + 1];
					for (int i = 0; i < servers.length; i++)
					{
						RemoteServer current = servers[i];
						if (current != null)
						{
							newServers[i] = current;
						}

					}

					newServers[newServers.length - 1] = server;
				}
			}
			else
			{
				// With no existing list, the new server becomes the only entry.
				newServers = new RemoteServer[] { server };
			}

			_bridgeConfig.setRemoteServers(newServers);
		}
	}

	public final void RemoveServer(RemoteServer server)
	{
	}

	/**
	 * Returns the entry at the current index, then advances the index and wraps it to 0 after the
	 * last entry. With three servers, successive calls give indexes 0, 1, 2, 0. AddServer does not
	 * reset the index when it grows the array.
	 */
	public final RemoteServer getNextServer()
	{
		RemoteServer nextServer = null;

		if (_bridgeConfig != null)
		{
			RemoteServer[] remoteServers = _bridgeConfig.getRemoteServers();

			if (remoteServers != null && remoteServers.length > 0)
			{
				nextServer = remoteServers[_currentServer];
				_currentServer++;

				if (_currentServer > remoteServers.length - 1)
				{
					_currentServer = 0;
				}
			}
		}

		return nextServer;
	}

	public final int getTimeout()
	{
		// _socketServerConfig is assigned at construction and never reassigned, so the configured
		// value is used; the default of 90 seconds gives 90000 ms.
		int timeout = 1000 * (_socketServerConfig != null ? _socketServerConfig.getTimeout() : SocketServerConfig.DEFAULT_OP_TIMEOUT);
		return timeout;
	}

	public final int getConnectionTimeout()
	{
		// The default connection timeout of 1 second gives 1000 ms.
		int contimeout = 1000 * (_socketServerConfig != null ? _socketServerConfig.getConnectionTimeout() : SocketServerConfig.DEFAULT_CON_TIMEOUT);
		return contimeout;
	}

	public final int getConnectionRetries()
	{
		// Retries are a plain count and are not scaled.
		int retries = (_socketServerConfig != null ? _socketServerConfig.getNumOfRetries() : SocketServerConfig.DEFAULT_RETRIES);
		return retries;
	}

	public final int getRetryInterval()
	{
		// The default interval of 1 second gives 1000 ms.
		int retryInterval = 1000 * (_socketServerConfig != null ? _socketServerConfig.getRetryInterval() : SocketServerConfig.DEFAULT_RETRY_INTERVAL);
		return retryInterval;
	}
}
