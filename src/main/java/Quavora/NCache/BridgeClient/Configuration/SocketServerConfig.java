/*
 * Holds socket settings for the configuration root named in the annotation: port, connection
 * timeout, request timeout, retry count and retry interval. Each field starts from a DEFAULT_
 * constant and is exposed through getter and setter pairs annotated with its attribute name.
 * Timeouts and the interval are in seconds, and ClientConfiguration multiplies them by 1000 to get
 * milliseconds.
 */
package Quavora.NCache.BridgeClient.Configuration;

import Quavora.NCache.Common.Configuration.ConfigurationAttributeAnnotation;
import Quavora.NCache.Common.Configuration.ConfigurationRootAnnotation;

@ConfigurationRootAnnotation("nbridge-server")
public class SocketServerConfig
{
	public static final int DEFAULT_PORT = 9900;
	/**
	 * The timeout and interval defaults are seconds; the retry default is a count.
	 */
	public static final int DEFAULT_CON_TIMEOUT = 1;
	public static final int DEFAULT_OP_TIMEOUT = 90;
	public static final int DEFAULT_RETRIES = 1;
	public static final int DEFAULT_RETRY_INTERVAL = 1;

	protected int _port = DEFAULT_PORT;
	protected int _conTimeout = DEFAULT_CON_TIMEOUT;
	protected int _timeout = DEFAULT_OP_TIMEOUT;
	protected int _retries = DEFAULT_RETRIES;
	protected int _retryInterval = DEFAULT_RETRY_INTERVAL;

	@ConfigurationAttributeAnnotation(value = "port", appendText = "")
	public final int getPort()
	{
		return _port;
	}

	@ConfigurationAttributeAnnotation(value = "port", appendText = "")
	public final void setPort(int value)
	{
		_port = value;
	}

	@ConfigurationAttributeAnnotation(value = "connection-timeout", appendText = "")
	public final int getConnectionTimeout()
	{
		return _conTimeout;
	}

	@ConfigurationAttributeAnnotation(value = "connection-timeout", appendText = "")
	public final void setConnectionTimeout(int value)
	{
		// No range check is made, so zero or negative values are stored and passed on.
		_conTimeout = value;
	}

	@ConfigurationAttributeAnnotation(value = "client-request-timeout", appendText = "")
	public final int getTimeout()
	{
		return _timeout;
	}

	@ConfigurationAttributeAnnotation(value = "client-request-timeout", appendText = "")
	public final void setTimeout(int value)
	{
		_timeout = value;
	}

	@ConfigurationAttributeAnnotation(value = "connection-retries", appendText = "")
	public final int getNumOfRetries()
	{
		return _retries;
	}

	@ConfigurationAttributeAnnotation(value = "connection-retries", appendText = "")
	public final void setNumOfRetries(int value)
	{
		_retries = value;
	}

	@ConfigurationAttributeAnnotation(value = "retry-interval", appendText = "")
	public final int getRetryInterval()
	{
		return _retryInterval;
	}

	@ConfigurationAttributeAnnotation(value = "retry-interval", appendText = "")
	public final void setRetryInterval(int value)
	{
		_retryInterval = value;
	}
}
