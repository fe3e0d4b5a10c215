// Stand-in for the Material icon library's icon view (net.steamcrafted:materialiconlib, not
// served here): an ImageView showing the placeholder icon of MaterialDrawableBuilder.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {

    private MaterialDrawableBuilder.IconValue icon = MaterialDrawableBuilder.IconValue.PLAY;
    private int color = 0xFF000000;

    public MaterialIconView(Context context) {
        this(context, null);
    }

    public MaterialIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Ignores layout attributes, so the view shows PLAY in black until set; the library reads
        // the icon and colour from them.
        refresh();
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        refresh();
    }

    public void setColor(int color) {
        this.color = color;
        refresh();
    }

    private void refresh() {
        setImageDrawable(MaterialDrawableBuilder.with(getContext()).setIcon(icon).setColor(color).build());
    }
}
