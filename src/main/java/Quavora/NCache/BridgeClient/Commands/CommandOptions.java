/*
 * Holds a single string constant and cannot be instantiated.
 */
package Quavora.NCache.BridgeClient.Commands;

public final class CommandOptions {

    private CommandOptions() {
    }

    public static final String EXC_INITIAL = "EXCEPTION";
}
