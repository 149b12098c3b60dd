/*
 * Default conflict resolver that decides only from the new item's version tag, which the manager's
 * Resolve sets; the old item is not inspected, and init and dispose do nothing.
 */
package Quavora.NCache.Caching.Bridge;

import com.quavora.ncache.runtime.bridge.ConflictResolution;
import com.quavora.ncache.runtime.bridge.ProviderBridgeItem;
import com.quavora.ncache.runtime.bridge.ResolutionAction;

import java.util.HashMap;

public class BridgeConflictResolver implements com.quavora.ncache.runtime.bridge.BridgeConflictResolver
{		
    public final ConflictResolution resolve(ProviderBridgeItem oldEntry, ProviderBridgeItem newEntry)
    {
       ConflictResolution cr = new ConflictResolution();

        // LATEST and SAME both replace the existing entry with the new one, so a tie favours the
        // incoming write; OLD keeps the existing entry.
        switch (newEntry.getBridgeItemVersion())
        {

            case LATEST:

                cr.setResolutionAction(ResolutionAction.ReplaceWithNewEntry);
                break;

            case OLD:

                cr.setResolutionAction(ResolutionAction.KeepOldEntry);
                break;

            case SAME:
                cr.setResolutionAction(ResolutionAction.ReplaceWithNewEntry);
                break;
        }

        return cr;
    }

   public final void dispose()
    {
    }

  public void init(HashMap parameters) throws Exception{
	  
  }
}
