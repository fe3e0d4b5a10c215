/*
 * Lets a screen see the back key while the soft keyboard is open. onKeyPreIme runs before the
 * input method consumes the key, and a registered BackKeyListener decides whether the key stops
 * there.
 */
package obrelia.s10.mp3player.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An EditText that reports the back key while the keyboard is up, before the IME closes itself.
 */
public class EditText extends AppCompatEditText {
    private BackKeyListener backKeyListener;

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBackKeyListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only key-up is offered, so the listener fires once per press. With no listener, or when
        // it returns false, the key goes on to the default pre-IME handling and the input method.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && backKeyListener != null && backKeyListener.onBackKey()) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface BackKeyListener {
        /**
         * @return true when the back key was handled
         */
        boolean onBackKey();
    }
}
