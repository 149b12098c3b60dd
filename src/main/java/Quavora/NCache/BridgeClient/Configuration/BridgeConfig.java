/*
 * Holds a bridge id and an array of remote servers, each exposed through a getter and setter pair
 * annotated with the configuration attribute names id and server. The setter stores the array
 * reference and the getter returns that same reference, so callers share one array.
 */
package Quavora.NCache.BridgeClient.Configuration;

import Quavora.NCache.Common.Configuration.ConfigurationAttributeAnnotation;

public class BridgeConfig
{
    protected String _id;
    /**
     * Null until a setter assigns it; ClientConfiguration checks for null before reading it.
     */
    protected RemoteServer[] _remoteServers;

    @ConfigurationAttributeAnnotation(value = "id", appendText = "")
    public final String getID() {
        return _id;
    }

    @ConfigurationAttributeAnnotation(value = "id", appendText = "")
    public final void setID(String value) {
        _id = value;
    }

    @ConfigurationAttributeAnnotation(value = "server", appendText = "")
    public final RemoteServer[] getRemoteServers() {
        return _remoteServers;
    }

    @ConfigurationAttributeAnnotation(value = "server", appendText = "")
    public final void setRemoteServers(RemoteServer[] value) {
        _remoteServers = value;
    }
}
