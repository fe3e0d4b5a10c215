package obrelia.s10.mp3player.helpers;

/**
 * Play order of the queue. The ordinal is what the service stores and reports, so the order of
 * the constants must not change. MAX only marks the end when cycling through the modes.
 */
public enum LoopMode {
    LOOP_ALL,
    SHUFFLE_ALL,
    LOOP_NONE,
    LOOP_ONE,
    MAX
}
