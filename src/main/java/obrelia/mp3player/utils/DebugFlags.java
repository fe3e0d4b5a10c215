/*
 * A single public static flag that other code reads and sets directly; nothing saves it anywhere.
 */
package obrelia.mp3player.utils;

/**
 * Debug switches for the running process. enabled is off at start and is turned on by the hidden
 * tap sequence on the theme screen; it then stays on until the process ends.
 */
public class DebugFlags {

    public static boolean enabled = false;
}
