/*
 * Describes one remote server by host name or IP address plus a port, with a priority and flags
 * taken from configuration. The IP is resolved from the name on the first getIP call and then
 * cached. Equality rests on that resolved address's hash code and on the port. compareTo looks
 * only at priority, so it can return 0 for two servers that equals treats as different.
 */
package Quavora.NCache.BridgeClient.Configuration;

import Quavora.NCache.Common.Configuration.ConfigurationAttributeAnnotation;

import java.net.InetAddress;

public class RemoteServer implements Comparable
{
	private int _port;
	private String _name;
	private InetAddress _ipAddress;
	private short _portRange = 1;
	private short _priority = 0;
	private boolean _balanceNodes = true;
	private boolean _userProvided;

	/**
	 * The name goes through setName, so an empty name is skipped and localhost is replaced by the
	 * local host name.
	 */
	public RemoteServer(String name, int port)
	{
		setName(name);
		_port = port;
		_balanceNodes = true;
	}

	public RemoteServer(String name, int port, boolean balanceNodes)
	{
		setName(name);
		_port = port;
		_balanceNodes = balanceNodes;
	}

	public RemoteServer(InetAddress ip, int port)
	{
		setIP(ip);
		_port = port;
		_balanceNodes = true;
	}

	public RemoteServer(InetAddress ip, int port, boolean balanceNodes)
	{
		setIP(ip);
		_port = port;
		_balanceNodes = balanceNodes;
	}

	public RemoteServer()
	{
	}

	public final int getPort()
	{
		return _port;
	}

	public final void setPort(int value)
	{
		_port = value;
	}

	public final short getPortRange()
	{
		return _portRange;
	}

	/**
	 * A value of zero or below is ignored, which keeps the previous range (initially 1).
	 */
	public final void setPortRange(short value)
	{
		if (value > 0)
		{
			_portRange = value;
		}
	}

	@ConfigurationAttributeAnnotation(value = "priority", appendText = "")
	public final short getPriority()
	{
		return _priority;
	}

	@ConfigurationAttributeAnnotation(value = "priority", appendText = "")
	public final void setPriority(short value)
	{
		// Priorities of zero or below are ignored, so once a priority above 0 is set it cannot go
		// back to 0.
		if (value > 0)
		{
			_priority = value;
		}
	}

	/**
	 * This information is used internally, user has no control over it.
	 */
	public final boolean getIsUserProvided()
	{
		return _userProvided;
	}

	public final void setIsUserProvided(boolean value)
	{
		_userProvided = value;
	}

	public final boolean getBalanceNodes()
	{
		return _balanceNodes;
	}

	public final void setBalanceNodes(boolean value)
	{
		_balanceNodes = value;
	}

	@ConfigurationAttributeAnnotation(value = "name", appendText = "")
	public final String getName()
	{
		return _name;
	}

	@ConfigurationAttributeAnnotation(value = "name", appendText = "")
	public final void setName(String value)
	{
		// An empty name is ignored and any earlier name is kept; a null name is stored as null.
		if ("".equals(value))
		{
			return;
		}
		// localhost in any letter case becomes the local machine's host name; if that lookup
		// throws, _name keeps its earlier value.
		if (value != null && value.toLowerCase().equals("localhost"))
		{
			try
			{
				_name = (InetAddress.getLocalHost()).getHostName();
			}
			catch (java.lang.Exception e)
			{
			}
		}
		else
		{
			_name = value;
		}
	}

	public final InetAddress getIP()
	{
		// Resolution runs only while no address is cached. A failed getByName falls back to the
		// first getAllByName result. If both fail, null is returned and a later call tries again.
		// setName does not clear the cache, so renaming after the first lookup keeps the old
		// address.
		if (_ipAddress == null)
		{
			try
			{
				if (_name != null)
				{
					try
					{
						_ipAddress = InetAddress.getByName(_name);
						return _ipAddress;
					}
					catch (java.lang.Exception e)
					{
						InetAddress[] entry = InetAddress.getAllByName(_name);
						if (entry != null)
						{
							_ipAddress = entry[0];
						}
					}
				}
			}
			catch (java.lang.Exception e)
			{
			}
		}
		return _ipAddress;
	}

	public final void setIP(InetAddress value)
	{
		_ipAddress = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}

		return (CompareReal(obj) == 0);
	}

	@Override
	public String toString()
	{
		String s = "";
		// Calling getIP here triggers lazy resolution; an unresolved server prints as a colon
		// followed by the port.
		s = getIP() != null ? getIP().toString() : "";
		return (s + ":" + _port);
	}

	/**
	 * A null or non-RemoteServer argument returns 1. Servers without an address sort before those
	 * with one and are compared only by port among themselves. Otherwise the address hash codes
	 * decide and ports break ties, so equal addresses with ports 9800 and 9900 give -1.
	 */
	public final int CompareReal(Object o)
	{
		RemoteServer other;
		int h1 = 0, h2 = 0, rc = 0;

		if (o == null)
		{
			return 1;
		}
		other = (RemoteServer)((o instanceof RemoteServer) ? o : null);
		if (other == null)
		{
			return 1;
		}

		if (getIP() == null)
		{
			if (other.getIP() == null)
			{
				return ((_port < other.getPort()) ? -1 : ((_port > other.getPort()) ? 1 : 0));
			}
			return -1;
		}

		h1 = getIP().hashCode();
		if (other.getIP() != null)
		{
			h2 = other.getIP().hashCode();
		}
		else
		{
			return 1;
		}

		rc = ((h1 < h2) ? -1 : ((h1 > h2) ? 1 : 0));
		return rc != 0 ? rc : ((_port < other.getPort()) ? -1 : ((_port > other.getPort()) ? 1 : 0));
	}

	@Override
	public final int compareTo(Object obj)
	{
		// Higher priority sorts later: this priority 1 against another's 3 gives -1. A null or
		// non-RemoteServer argument gives 0.
		int result = 0;
		if (obj != null && obj instanceof RemoteServer)
		{
			RemoteServer other = (RemoteServer)obj;
			if (other.getPriority() > _priority)
			{
				result = -1;
			}
			else if (other.getPriority() < _priority)
			{
				result = 1;
			}
		}
		return result;
	}
}
