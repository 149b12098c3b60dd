// The product's feature-licence check. No licence exists in this project, so it always refuses:
// every call throws, and nothing may pass it.
package Quavora.NCache.Common.Util;

import com.quavora.ncache.runtime.exceptions.OperationNotSupportedException;

/**
 * The private constructor keeps the class from being instantiated; its one method is static.
 */
public final class AuthenticateFeature
{
    private AuthenticateFeature()
    {
    }

    public static void Authenticate(LanguageContext languageContext) throws OperationNotSupportedException
    {
        // The message embeds languageContext's string form, so a null context appears as the word
        // null.
        throw new OperationNotSupportedException("No licence for the " + languageContext + " feature");
    }
}
