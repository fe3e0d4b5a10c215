// Stand-in for the rating-dialog library (com.rateus.lib) the app was built with; no registry
// serves it. What the user did in the RateDialog.
package com.rateus.lib;

public interface RateListener {

    /** Gave 4 or 5 stars; the store page of the app has been opened. */
    void onRatedGood();

    /** Gave 1 to 3 stars. */
    void onRatedBad();

    /** Asked never to be asked again. */
    void onNever();

    /** Put it off for later (or dismissed the dialog). */
    void onLater();
}
