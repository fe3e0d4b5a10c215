package obrelia.s10.mp3player.permission;

/**
 * Receives the outcome of a PermissionRequester.request call.
 */
public interface PermissionCallback {
    /**
     * @param granted true only when every requested permission was granted
     */
    void onPermissionResult(boolean granted);
}
