/*
 * Builds and drives a bridge conflict resolver for one cache. The properties constructor validates
 * the conflict-resolver configuration, chooses the resolver and creates the operations history
 * manager, and Resolve is then called for each conflicting key. Resolve orders the two entries by
 * their bridge operation timestamps. It wraps each entry's value (unwrapped, rebuilt, decompressed
 * and optionally deserialized by GetValue) in a ProviderBridgeItem tagged LATEST, OLD or SAME, and
 * passes both items to the resolver. dispose releases the resolver, then stops and disposes the
 * history manager.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.CompressionUtil;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Util.AuthenticateFeature;
import Quavora.NCache.Common.Util.LanguageContext;

import com.quavora.ncache.runtime.bridge.BridgeItemOpCodes;
import com.quavora.ncache.runtime.bridge.BridgeItemVersion;
import com.quavora.ncache.runtime.bridge.ConflictResolution;
import com.quavora.ncache.runtime.bridge.ProviderBridgeItem;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.util.SerializationBitSet;
import com.quavora.ncache.serialization.util.SerializationUtil;

import java.util.HashMap;
import java.util.Map;

public class BridgeConflictResolutionMgr implements IDisposable
{
    private BridgeConflictResolver _bridgeConflictResolver;
    private String _cacheName;
    private BridgeOperationsHistoryMgr _bridgeOpHistoryMgr;
    /**
     * Set from the "deserialize" property; while false, GetValue returns the decompressed bytes
     * without deserializing them.
     */
    private boolean _isDeserializeValue = false;
    /**
     * Only switched to JAVA on the .jar/.class path of Initialize; while it stays NONE, GetValue
     * returns bytes even when deserialization is enabled.
     */
    private LanguageContext _languageContext = LanguageContext.NONE;
    private boolean _isEnabled = false;

    public final String getCacheId()
    {
        return _cacheName;
    }

    public final boolean getIsDeserializeValue()
    {
        return _isDeserializeValue;
    }

    public final BridgeOperationsHistoryMgr getBridgeOpHistoryMgr()
    {
        return _bridgeOpHistoryMgr;
    }

    /**
     * Creates the default resolver and a history manager without reading any configuration, so the
     * cache name stays null and deserialization stays off.
     */
    public BridgeConflictResolutionMgr(CacheRuntimeContext context)
    {
        _bridgeConflictResolver = new BridgeConflictResolver();
        _bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
    }

    public BridgeConflictResolutionMgr(CacheRuntimeContext context, Map properties) throws ConfigurationException
    {
        // The cache name is read before Initialize because GetValue later passes it to
        // deserialization.
        _cacheName = context.getCacheRoot().getName();
        Initialize(properties, context);
    }

    @Override
    public final void dispose()
    {
        if (_bridgeConflictResolver != null)
        {
            _bridgeConflictResolver.dispose();
            _bridgeConflictResolver = null;
        }
        if (_bridgeOpHistoryMgr != null)
        {
            // Stop runs before dispose because Stop also cancels the expiry task and disposes the
            // scheduler held by the history manager; nulling the fields makes a second dispose
            // call do nothing.
            _bridgeOpHistoryMgr.Stop();
            _bridgeOpHistoryMgr.dispose();
            _bridgeOpHistoryMgr = null;
        }
    }

    private void Initialize(Map properties, CacheRuntimeContext context) throws ConfigurationException
    { 
        if (properties == null)
        {
            throw new IllegalArgumentException("properties");
        }
        
        try
        {
   
        	 // All four of assembly-name, class-name, enabled and deserialize must be present, or
        	 // a ConfigurationException is thrown before any value is read; full-name and
        	 // parameters are optional.
        	 String assembly = "", classname = "", assemblyFullName="";

	         // *** Assembly
	         if (!properties.containsKey("assembly-name"))
	         
	             throw new ConfigurationException("Missing assembly name for conflict-resolver option");
	        
             // *** Class
	         if (!properties.containsKey("class-name"))
	         
	             throw new ConfigurationException("Missing class name for conflict-resolver option");
	         
                // *** Enabled
	         if (!properties.containsKey("enabled"))
	        	 
	             throw new ConfigurationException("Missing enabled/Disabled flag for conflict-resolver option");
	         
             
	         if (!properties.containsKey("deserialize"))
	         
	             throw new ConfigurationException("Missing deserialize value flag for conflict-resolver option");
	     
	            assembly = String.valueOf((properties.get("assembly-name")));
	            classname =String.valueOf((properties.get("class-name")));
	            // With no full-name key, String.valueOf yields the text "null" rather than
	            // throwing.
	            assemblyFullName = String.valueOf(properties.get("full-name"));
	            
	            // Boolean.parseBoolean gives true only for "true" in any letter case; any other
	            // text is false.
	            _isEnabled = Boolean.parseBoolean(properties.get("enabled").toString());
	            _isDeserializeValue = Boolean.parseBoolean(properties.get("deserialize").toString());
        
            // A missing or non-Map "parameters" value is replaced by an empty map.
            Map startupparams = properties.get("parameters") instanceof Map?(Map) properties.get("parameters"):null; 

            if (startupparams == null)
            {
            	startupparams = new HashMap();
            }

            if (_isEnabled)
            {         
                // The extension is the text after the last dot of full-name, so "resolver.jar"
                // gives ".jar"; without full-name it stays ".dll", which the next check rejects.
                String extension = ".dll";
                if (properties.containsKey("full-name"))               
                	extension = "." + assemblyFullName.split("\\.")[assemblyFullName.split("\\.").length-1];
                if(extension.endsWith(".dll") || extension.endsWith(".exe"))                                    
                	 throw new  UnsupportedOperationException(".exe or .dll not allowed as of yet");
                else if(extension.endsWith(".jar") || extension.endsWith(".class"))
                {
                	// The Java feature is authenticated before the language context is switched to
                	// JAVA.
                	AuthenticateFeature.Authenticate(LanguageContext.JAVA);
                      _languageContext = LanguageContext.JAVA;
                      String path = "deploy/" + context.getCacheRoot().getName().toLowerCase() + "\\" + assembly;
                      if(classname.contains("."))
                    	  classname = classname.replace(".", "/");
                      _bridgeConflictResolver.init((HashMap)startupparams);
                      _bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
                      // Registers the cache's type info map under the cache name, the same name
                      // GetValue passes to deserialization.
                      SerializationUtil.registerTypeInfoMap(context.getCacheRoot().getName(), context.getCacheRoot().GetTypeInfoMap());                	
                }
            }
            else
            {
                // When the resolver is disabled, the built-in resolver and a fresh history manager
                // are used.
                _bridgeConflictResolver = new BridgeConflictResolver();

                _bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(context.getNCacheLog(), context.TimeSched);
            }

            _bridgeConflictResolver.init((HashMap)startupparams);
        }
        catch (ClassCastException e)
        {
            // A ClassCastException raised anywhere in the try block is reported as a resolver that
            // does not implement the interface.
            throw new ConfigurationException("The class specified in Bridge Conflict Resolver does not implement IBridgeConflictResolver");
        }
        catch (ConfigurationException e)
        {
            // Rethrown unchanged so the validation messages are not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, including the UnsupportedOperationException for .dll and .exe,
            // becomes a ConfigurationException that carries the cause.
            throw new ConfigurationException("Configuration Error: " + e.toString(), e);
        }
    }

    public final ConflictResolution Resolve(String key, CacheEntry oldEntry,  CacheEntry newEntry, BridgeItemOpCodes opCode) throws OperationFailedException
    {
        try
        {
            ProviderBridgeItem oldItem;
            ProviderBridgeItem newItem;

            // Example: if the old stamp is later than the new one, the old item is LATEST and the
            // new item is OLD, which the default resolver answers with KeepOldEntry; equal stamps
            // tag both items SAME.
            if (oldEntry.getBridgeOpTimeStamp().compareTo(newEntry.getBridgeOpTimeStamp()) > 0)
            {
                oldItem = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.LATEST);
                newItem = new ProviderBridgeItem(key, GetValue(newEntry), opCode,BridgeItemVersion.OLD);
            }
            else if (oldEntry.getBridgeOpTimeStamp().compareTo(newEntry .getBridgeOpTimeStamp()) < 0)
            {
                oldItem = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.OLD);
                newItem = new ProviderBridgeItem(key, GetValue(newEntry), opCode, BridgeItemVersion.LATEST);
            }
            else
            {
                oldItem = new ProviderBridgeItem(key, GetValue(oldEntry), opCode, BridgeItemVersion.SAME);
                newItem = new ProviderBridgeItem(key, GetValue(newEntry), opCode, BridgeItemVersion.SAME);
            }

            // opCode is passed unchanged to both items.
            return _bridgeConflictResolver.resolve(oldItem, newItem);
        }
        catch (Exception e)
        {
            // Any failure, including one from GetValue, surfaces as an OperationFailedException
            // with the cause attached.
            throw new OperationFailedException("IBridgeConflictResolver.Resolve failed. Error: " + e.getMessage(), e);
        }
    }

    /**
     * Unwraps a CallbackEntry, rebuilds the full object and decompresses it according to the
     * entry's flag. The result is deserialized only if deserialization is enabled.
     */
    private Object GetValue(CacheEntry cacheEntry) throws Exception
    {
        Object value ;
        //extracting out of Callbackdetails object
        if (cacheEntry.getValue() instanceof CallbackEntry)
        {
            value = ((CallbackEntry) cacheEntry.getValue()).getValue();
        }
        else
        {
            value = cacheEntry.getValue();
        }

        if (value != null)
        {
            // A non-null value is cast to UserBinaryObject and rebuilt; the entry's flag then
            // tells Decompress how to treat the bytes, and a result that is not a byte[] is passed
            // as null.
            value = ((UserBinaryObject)value).GetFullObject();

            value = CompressionUtil.Decompress(value instanceof byte [] ? (byte[])value:null, cacheEntry.getFlag());
        }

        if (_isDeserializeValue)
        {
            switch (_languageContext)
            {
                case DOTNET:
                    // Deserialization works on a copy of the flag bits, which are then written
                    // back, so flag changes made during deserialization end up on the entry.
                    SerializationBitSet tempFlag = new SerializationBitSet(cacheEntry.getFlag().getData());
                    Object obj = SerializationUtil.safeDeserialize(value, _cacheName, tempFlag);
                    
                    cacheEntry.getFlag().setData(tempFlag.getData());
                    return obj;

                case JAVA:
                    // Same steps as the DOTNET case.
                    tempFlag = new SerializationBitSet(cacheEntry.getFlag().getData());                    
                    obj = SerializationUtil.safeDeserialize(value, _cacheName, tempFlag);
                    cacheEntry.getFlag().setData(tempFlag.getData());
                    return obj;

                case NONE:
                    // NONE falls through, so the decompressed bytes are returned.
                    break;
            }
        }

        return value;
    }
  
}
