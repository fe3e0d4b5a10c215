/*
 * A dialog with a custom guide layout. Its button logs an analytics event, dismisses the dialog
 * and posts what-code 8196 to MainActivity.sendMessage with 0 as the second argument. Cancelling
 * posts what-code 8208 instead. onStart makes the window full width and as tall as its content,
 * with no window background.
 */
package obrelia.s10.mp3player.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.mp3player.utils.Analytics2;

public class EnableStorageGuideDialog extends AlertDialog implements View.OnClickListener {

    View contentView;

    public EnableStorageGuideDialog(Context context) {
        super(context);
        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_guide_enable, null);
        contentView.findViewById(R.id.tv_button).setOnClickListener(this);
        setView(contentView);
        // A cancel listener does not fire for dismiss(), so the button path sends only 8196 and
        // never 8208.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.sendMessage(Message.obtain(null, 8208), 0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_button:
                Analytics2.trackEvent(getContext(), "Storage权限", "记住拒绝,再次弹出权限提示");
                dismiss();
                MainActivity.sendMessage(Message.obtain(null, 8196), 0);
                break;
            default:
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Window w = getWindow();
        if (w != null) {
            w.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // With the window background set to null, only the inflated layout's own drawing is
            // visible.
            w.setBackgroundDrawable(null);
        }
    }

}
