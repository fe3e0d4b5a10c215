/*
 * Two plain constants with no data; listeners tell the cover ad's states apart by them.
 */
package obrelia.s10.mp3player.events;

/**
 * What happened to the now-playing cover ad: its view is ready to show, or the user tapped it.
 */
public enum AdEvent {
    LOADED,
    CLICKED
}
