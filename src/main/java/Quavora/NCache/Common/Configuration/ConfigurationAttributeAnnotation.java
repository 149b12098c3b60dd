/*
 * Declares a method annotation kept at run time, carrying an attribute name and extra text;
 * neither element has a default, so every use sets both.
 */
package Quavora.NCache.Common.Configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps an accessor to a configuration attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ConfigurationAttributeAnnotation
{
    String value();

    String appendText();
}
