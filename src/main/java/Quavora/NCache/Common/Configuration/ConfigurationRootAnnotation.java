/*
 * Declares a class annotation kept at run time, so reflection can read the element name it
 * carries; the name has no default.
 */
package Quavora.NCache.Common.Configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the configuration element a class is read from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigurationRootAnnotation
{
    String value();
}
