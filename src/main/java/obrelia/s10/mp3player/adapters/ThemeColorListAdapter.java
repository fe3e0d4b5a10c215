/*
 * Shows theme color swatches, each a pair of color value and drawable, marks the one equal to the
 * stored theme color and applies a new color when a swatch is tapped. Binding sets selectedIndex
 * to the row matching currentColor, and a click uses that index to redraw the old selection before
 * moving it. The special values -2 and 0 go to the listener instead of being applied as colors.
 */
package obrelia.s10.mp3player.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;

import java.util.List;

public class ThemeColorListAdapter extends RecyclerView.Adapter {
    private int selectedIndex = -1;
    private List<Pair<Integer, Drawable>> colors;
    private int currentColor;
    private String themeKey;
    private ThemeColorListener listener;
    private Context context;

    public ThemeColorListAdapter(Context context, List<Pair<Integer, Drawable>> data, ThemeColorListener callback, int current) {
        this.context = context;
        themeKey = obrelia.mp3player.utils.ThemeHelper.getThemeKey(context);
        listener = callback;
        // Only a starting value: each bind of the row whose color equals currentColor overwrites
        // it.
        selectedIndex = current;
        colors = data;
        // currentColor, not selectedIndex, decides which row shows the selector when rows are
        // bound.
        currentColor = Config.h(context, themeKey);
    }

    public void refreshColors () {
        // Re-reads the stored color and rebinds every row, so the selector follows a color changed
        // elsewhere.
        currentColor = Config.h(context, themeKey);
        notifyItemRangeChanged(0, colors.size());
    }

    public List<Pair<Integer, Drawable>> getColors () {
        return colors;
    }

    public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_color, parent, false);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        return new ItemHolder(v);
    }

    public void bindItemHolder (ItemHolder holder, int position) {
        Pair<Integer, Drawable> col = colors.get(position);
        holder.theme_color.setImageDrawable(colors.get(position).second);

        // col.first is an Integer that is unboxed for this comparison; a null entry would throw
        // here.
        if (currentColor == col.first) {
            selectedIndex = position;
            holder.theme_selector.setVisibility(View.VISIBLE);
        } else
            holder.theme_selector.setVisibility(View.GONE);

        if(ThemeHelper.isSpecialTheme (col.first)){
            holder.premiumTag.setVisibility(View.VISIBLE);
        }else{
            holder.premiumTag.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        @BindView(R.id.premium_icon)
        protected ImageView premiumTag;
        @BindView(R.id.iv_color)
        protected ImageView theme_color;
        @BindView(R.id.iv_selector)
        protected ImageView theme_selector;

        public ItemHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == -1) return;

            // Remove selection of the old view
            if (selectedIndex >= 0)
                ThemeColorListAdapter.this.notifyItemChanged(selectedIndex);

            // -2 marks the custom color entry
            int color = colors.get(position).first;
            // The custom entry returns before selectedIndex or currentColor change, so the old row
            // stays marked after its redraw.
            if (color == -2 && listener != null) {
                listener.onCustomSelected();
                return;
            }

            // Tapping the row that is already selected does nothing beyond the redraw above.
            // Tapping a row whose color is 0, say row 3, sets selectedIndex to 3 and currentColor
            // to 0, then calls onDefaultSelected without updating the theme.
            if (!(selectedIndex == position)) {
                selectedIndex = position; // Set new selection position
                currentColor = colors.get(selectedIndex).first;
                notifyItemChanged(selectedIndex); // Display selection of current view on re-draw

                if (currentColor == 0 && listener != null) {
                    listener.onDefaultSelected();
                    return;
                }

                // The theme is updated before the listener hears about the tapped position.
                ThemeHelper.updateTheme(context, currentColor);

                if (listener != null)
                    listener.onColorSelected(position);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder w, int i) {
        ItemHolder holder = (ItemHolder)w;
        bindItemHolder(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup, i);
    }

    public interface ThemeColorListener {
        void onColorSelected(int position);
        void onDefaultSelected();
        void onCustomSelected();
    }
}
