// Stand-in for the FancyButtons library (mehdi.sakout.fancybuttons), which no registry here
// serves: a bordered button with a centred text, with the members the app calls.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {

    private final TextView textView;
    private final GradientDrawable background = new GradientDrawable();
    private int borderColor = Color.TRANSPARENT;
    private final int borderWidth;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Only fb_text or android:text is read from XML. The real FancyButton also reads
        // attributes such as fb_borderColor, fb_radius, fb_textColor and fb_defaultColor, which
        // this stub ignores. Here the border is always 1dp with a 4dp corner radius and no fill.
        if (attrs != null) {
            String text = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "fb_text");
            if (text == null) {
                int res = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
                text = res != 0 ? context.getString(res)
                        : attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            }
            textView.setText(text);
        }
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        background.setCornerRadius(borderWidth * 4);
        background.setStroke(borderWidth, borderColor);
        setBackground(background);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        background.setStroke(borderWidth, color);
        invalidate();
    }
}
