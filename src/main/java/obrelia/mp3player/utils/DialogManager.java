/*
 * Keeps shown dialogs in a list that each dialog's own dismiss listener prunes, so the list holds
 * only dialogs that are still open.
 */
package obrelia.mp3player.utils;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows dialogs for a screen and remembers them, so that dismissAll can close every one that is
 * still open (e.g. when the screen pauses).
 */
public class DialogManager {

    private final List<Dialog> dialogs = new ArrayList<>();

    public void show(Dialog dialog) {
        if (dialog == null)
            return;
        dialogs.add(dialog);
        // This replaces any dismiss listener the caller had set on the dialog.
        dialog.setOnDismissListener(d -> dialogs.remove(dialog));
        dialog.show();
    }

    public void dismissAll() {
        // Iterates over a copy, because each dismiss runs the listener that removes that dialog
        // from the list.
        for (Dialog dialog : new ArrayList<>(dialogs)) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        dialogs.clear();
    }
}
