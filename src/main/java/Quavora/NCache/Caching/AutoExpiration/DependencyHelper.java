/*
 * Translates in both directions between the cache's internal ExpirationHint objects and
 * client-side CacheDependency objects with absolute and sliding expiration values.
 * GetCacheDependency walks a hint and recurses into aggregates. It writes time-based hints into
 * the two reference outputs and collects dependency hints under one container CacheDependency
 * through AddToDependency. The GetExpirationHint overloads go the other way: time values become a
 * FixedExpiration or IdleExpiration, and dependency trees are flattened into one shared
 * AggregateExpirationHint before the two results are merged. Every method is static and no state
 * is kept between calls.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.runtime.dependencies.DBDependencyFactory;
import com.quavora.ncache.runtime.dependencies.OracleCmdParams;
import com.quavora.ncache.runtime.dependencies.OracleCommandType;
import com.quavora.ncache.runtime.dependencies.OracleParameterDirection;
import com.quavora.ncache.runtime.exceptions.ArgumentException;
import com.quavora.ncache.runtime.util.HelperFxn;
import com.quavora.ncache.runtime.util.NCDateTime;
import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import tangible.RefObject;

public class DependencyHelper
{
    /**
     * Returns null when the hint holds only time-based expirations or nothing convertible. Time
     * values come back only through the two RefObject arguments, which stay untouched when no
     * matching hint is met. With several FixedExpiration hints in one aggregate, the last one
     * visited wins.
     */
    public static CacheDependency GetCacheDependency(ExpirationHint hint, RefObject<Date> absoluteExpiration, RefObject<TimeSpan> slidingExpiration)
    {
        CacheDependency cacheDependency = null;

        if (hint != null)
        {
            if (hint instanceof AggregateExpirationHint)
            {
                AggregateExpirationHint aggregate = (AggregateExpirationHint) hint;

                if (aggregate.getHints() != null && aggregate.getHints().length > 0)
                {
                    // Each child is converted recursively with the same reference outputs. A child
                    // aggregate yields its own container, which is nested inside this one rather
                    // than flattened. Children that only set expiration times return null and are
                    // skipped by AddToDependency.
                    for (ExpirationHint h : aggregate.getHints())
                    {
                        // The RefObject lets AddToDependency create the container on the first
                        // non-null child and hand it back.
                        RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                        AddToDependency(cacheDependencyRef, GetCacheDependency(h, absoluteExpiration, slidingExpiration));
                        cacheDependency = cacheDependencyRef.argvalue;
                    }
                }
            }
            else if (hint instanceof FixedExpiration)
            {
                // Ticks are read as UTC ticks and turned into a Date for the caller's absolute
                // expiration.
                absoluteExpiration.argvalue = HelperFxn.getDateFromUTCTicks(((FixedExpiration) hint).getTicks());
            }
            else if (hint instanceof IdleExpiration)
            {
                slidingExpiration.argvalue = ((IdleExpiration) hint).getSlidingTime();
            }
            else if (hint instanceof KeyDependency)
            {
                KeyDependency keyDep = (KeyDependency) hint;
                RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                // Even a single key dependency comes back wrapped in a container CacheDependency,
                // because AddToDependency always adds into the container's dependency list.
                AddToDependency(cacheDependencyRef, new com.quavora.ncache.runtime.dependencies.KeyDependency(keyDep.getCacheKeys(), HelperFxn.getDateFromUTCTicks(keyDep.getStartAfterTicks())));
                cacheDependency = cacheDependencyRef.argvalue;
            }
            else if (hint instanceof FileDependency)
            {
                FileDependency fileDep = (FileDependency) hint;
                RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                AddToDependency(cacheDependencyRef, new com.quavora.ncache.runtime.dependencies.FileDependency(fileDep.getfileNames(), HelperFxn.getDateFromUTCTicks(fileDep.getStartAfterTicks())));
                cacheDependency = cacheDependencyRef.argvalue;
            }
            else if (hint instanceof OleDbCacheDependency)
            {
                try
                {
                    OleDbCacheDependency oleDbDep = (OleDbCacheDependency) hint;
                    RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                    AddToDependency(cacheDependencyRef, new CacheDependency(null, null, DBDependencyFactory.CreateOleDbCacheDependency(oleDbDep.getConnectionString(), oleDbDep.getDbCacheKey())));
                    cacheDependency = cacheDependencyRef.argvalue;
                }
                catch (Exception e)
                {
                }
            }
            else if (hint instanceof OracleCacheDependency)
            {
                try
                {
                    OracleCacheDependency oracleDep = (OracleCacheDependency) hint;
                    // LinkedHashMap keeps the parameters in the order the hint's map yields them.
                    LinkedHashMap<String, OracleCmdParams> parameters = new LinkedHashMap<String, OracleCmdParams>();
                    Iterator entries = oracleDep.getCommandParams().entrySet().iterator();
                    while (entries.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) entries.next();
                        String key = entry.getKey().toString();
                        OracleCommandParams cmdParam = (OracleCommandParams) entry.getValue();
                        OracleCmdParams commandParam = new OracleCmdParams();
                        // The reverse conversion below stores the direction as the enum's
                        // ordinal(), so both directions depend on OracleParameterDirection's
                        // declaration order.
                        commandParam.setDirection(OracleParameterDirection.getOracleParameterDirection(cmdParam.getDirection()));
                        commandParam.setType(cmdParam.getType());
                        commandParam.setValue(cmdParam.getValue());
                        parameters.put(key, commandParam);
                    }

                    com.quavora.ncache.runtime.dependencies.OracleCacheDependency oraDep = new com.quavora.ncache.runtime.dependencies.OracleCacheDependency(oracleDep.getConnectionString(), oracleDep.getQueryString(), OracleCommandType.getOracleCommandType(oracleDep.getCommandType().getValue()), parameters);
                    RefObject<CacheDependency> cacheDependencyRef = new RefObject<CacheDependency>(cacheDependency);
                    AddToDependency(cacheDependencyRef, oraDep);
                    cacheDependency = cacheDependencyRef.argvalue;
                }
                catch (Exception e)
                {
                }
            }
        }

        return cacheDependency;
    }

    /**
     * Creates the container only when there is a non-null dependency to put into it, so a walk
     * that collects nothing still yields null. Example: a Key hint then a File hint give one
     * container whose list holds both, in that order.
     */
    private static void AddToDependency(RefObject<CacheDependency> cacheDependency, CacheDependency newDependency)
    {
        if (newDependency != null)
        {
            if (cacheDependency.argvalue == null)
            {
                cacheDependency.argvalue = new CacheDependency();
            }

            cacheDependency.argvalue.getDependencies().add(newDependency);
        }
    }

    /**
     * With neither kind of hint the result is null, and with only one kind it is that hint alone.
     * With both, a dependency aggregate gets the time hint appended after its own hints. A single
     * dependency hint instead goes into a new aggregate, after the time hint.
     */
    public static ExpirationHint GetExpirationHint(CacheDependency dependency, Date absoluteExpiration, TimeSpan slidingExpiration) throws ArgumentException
    {
        ExpirationHint hint = GetExpirationHint(absoluteExpiration, slidingExpiration);
        if (hint == null)
        {
            return GetExpirationHint(dependency);
        }

        //if there're either sliding or expiraiton dependency.
        ExpirationHint hint2 = GetExpirationHint(dependency);
        if (hint2 == null)
        {
            return hint;
        }

        AggregateExpirationHint aggregateHint = null;
        if (hint2 instanceof AggregateExpirationHint)
        {
            aggregateHint = (AggregateExpirationHint) hint2;
            aggregateHint.Add(hint);
            return aggregateHint;
        }
        else
        {
            aggregateHint = new AggregateExpirationHint();
            aggregateHint.Add(hint);
            aggregateHint.Add(hint2);
        }

        return aggregateHint;
    }

    public static ExpirationHint GetExpirationHint(CacheDependency dependency)
    {
        AggregateExpirationHint aggregateHint = new AggregateExpirationHint();
        return GetExpirationHint(dependency, aggregateHint);
    }

    /**
     * Absolute expiration takes precedence: if both values are given, sliding is ignored and only
     * a FixedExpiration is made. A sliding value alone gives an IdleExpiration.
     */
    private static ExpirationHint GetExpirationHint(Date absoluteExpiration, TimeSpan slidingExpiration) throws ArgumentException
    {
        ExpirationHint hint = null;
        if (absoluteExpiration == null && slidingExpiration == null)
        {
            return null;
        }

        if (absoluteExpiration == null)
        {
            hint = new IdleExpiration(slidingExpiration);
        }
        else
        {
            // Calendar fields are read in UTC, so the NCDateTime is built from the UTC wall-clock
            // time of the instant, whatever the JVM's default zone.
            TimeZone utc = java.util.TimeZone.getTimeZone("UTC");
            Calendar cal = Calendar.getInstance(utc);
            cal.set(Calendar.MILLISECOND, 0);
            cal.setTime(absoluteExpiration);
            // Calendar months are zero-based, hence the +1: a March date reads MONTH 2 and is
            // passed as 3.
            NCDateTime ncDate = new NCDateTime(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
            absoluteExpiration = ncDate.getLocalizedDate();

            hint = new FixedExpiration(absoluteExpiration, ncDate.getTicks());
        }

        return hint;
    }

    /**
     * Each recognised leaf type adds one hint to the shared aggregate. Any other CacheDependency
     * is treated as a container whose children are visited recursively with the same aggregate.
     * Only the outermost call's return value matters, because recursive results are discarded and
     * only the aggregate's contents count.
     */
    private static ExpirationHint GetExpirationHint(CacheDependency cacheDependency, AggregateExpirationHint aggregateHint)
    {
        if (cacheDependency == null)
        {
            return null;
        }

        ExpirationHint hint = null;

        if (cacheDependency instanceof com.quavora.ncache.runtime.dependencies.KeyDependency)
        {
            com.quavora.ncache.runtime.dependencies.KeyDependency keyDependency = (com.quavora.ncache.runtime.dependencies.KeyDependency) cacheDependency;
            // The start time is held as ticks, and NCDateTime turns them back into a Date for the
            // hint.
            NCDateTime nct = new NCDateTime(keyDependency.getStartAfterTicks());
            hint = new KeyDependency(keyDependency.getCacheKeys(), nct.getDate());
            aggregateHint.Add(hint);
        }
        else if (cacheDependency instanceof com.quavora.ncache.runtime.dependencies.FileDependency)
        {
            com.quavora.ncache.runtime.dependencies.FileDependency fileDependency = (com.quavora.ncache.runtime.dependencies.FileDependency) cacheDependency;
            NCDateTime nct = new NCDateTime(fileDependency.getStartAfterTicks());
            hint = new FileDependency(fileDependency.getFileNames(), nct.getDate());
            aggregateHint.Add(hint);
        }
        else if (cacheDependency instanceof com.quavora.ncache.runtime.dependencies.DBCacheDependency)
        {
            com.quavora.ncache.runtime.dependencies.DBCacheDependency dbDependency = (com.quavora.ncache.runtime.dependencies.DBCacheDependency) cacheDependency;

            // The DB dependency type picks the hint class: OleDb keeps its own hint and the SQL
            // type maps to Sql7CacheDependency. Both carry the connection string and primary key.
            switch (dbDependency.getDBDependencyType())
            {
                case OleDbCacheDependency:
                    hint = new OleDbCacheDependency(dbDependency.getConnectionString(), dbDependency.getPrimaryKey());
                    break;

                case SqlCacheDependency:

                    hint = new Sql7CacheDependency(dbDependency.getConnectionString(), dbDependency.getPrimaryKey());
                    break;
            }
            aggregateHint.Add(hint);
        }
        else if (cacheDependency instanceof com.quavora.ncache.runtime.dependencies.OracleCacheDependency)
        {
            com.quavora.ncache.runtime.dependencies.OracleCacheDependency oracleDependency = (com.quavora.ncache.runtime.dependencies.OracleCacheDependency) cacheDependency;
            LinkedHashMap parameters = new LinkedHashMap();
            if (oracleDependency.getCommandParams() != null)
            {
                for (Map.Entry<String, OracleCmdParams> pair : oracleDependency.getCommandParams().entrySet())
                {
                    OracleCmdParams oracleCommandParams = pair.getValue();
                    // Direction is stored as the enum's ordinal(), so reordering
                    // OracleParameterDirection changes the stored values.
                    OracleCommandParams commandParam = new OracleCommandParams(oracleCommandParams.getType(), oracleCommandParams.getValue(), oracleCommandParams.getDirection().ordinal());
                    parameters.put(pair.getKey(), commandParam);
                }
            }
            hint = new OracleCacheDependency(oracleDependency.getConnectionString(), oracleDependency.getCommandText(), oracleDependency.getCommandType(), parameters);
            aggregateHint.Add(hint);
        }
        else if (cacheDependency instanceof com.quavora.ncache.runtime.dependencies.ExtensibleDependency)
        {
            hint = new ExtensibleDependency((com.quavora.ncache.runtime.dependencies.ExtensibleDependency) cacheDependency);
            aggregateHint.Add(hint);
        }
        else
        {
            // Covers plain container dependencies such as those built by AddToDependency; a
            // container with an empty list adds nothing.
            for (CacheDependency dep : cacheDependency.getDependencies())
            {
                hint = GetExpirationHint(dep, aggregateHint);
            }
        }

        // No hints gives null, exactly one is returned unwrapped, and two or more return the
        // aggregate. Example: a container holding a key and a file dependency yields a two-hint
        // aggregate, while one holding only the key yields the KeyDependency hint directly.
        if (aggregateHint.getHints().length == 0)
        {
            return null;
        }
        else if (aggregateHint.getHints().length == 1)
        {
            return aggregateHint.getHints()[0];
        }

        return aggregateHint;
    }
}
