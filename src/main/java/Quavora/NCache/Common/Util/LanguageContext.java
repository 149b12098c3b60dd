/*
 * Three constants, declared in the order NONE, JAVA, DOTNET.
 */
package Quavora.NCache.Common.Util;

/**
 * The language a conflict resolver is written in.
 */
public enum LanguageContext
{
    NONE,
    JAVA,
    DOTNET
}
