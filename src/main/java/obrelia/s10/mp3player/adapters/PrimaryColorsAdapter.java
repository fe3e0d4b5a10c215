/*
 * Shows a grid of colour swatches and marks the selected one, starting from the colour stored in
 * the current theme configuration. onBindViewHolder tints each swatch and picks the checked or
 * normal image. Its click handler moves the check from the remembered view to the tapped one and
 * reports the new colour.
 */
package obrelia.s10.mp3player.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.appthemeengine.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class PrimaryColorsAdapter extends RecyclerView.Adapter<PrimaryColorsAdapter.PrimaryColorViewHolder> {

    private List<Integer> colors = new ArrayList<>();
    private ColorSelectionListener listener;
    /**
     * Colours are compared by int value, so duplicate colours in the list would each bind as
     * checked.
     */
    private int selectedColor;
    /**
     * Holds the swatch view last shown as checked, so a tap can uncheck it directly without
     * rebinding; it stays null until the selected colour's row is bound.
     */
    private ImageView selectedView;

    public PrimaryColorsAdapter(List<Integer> colors, ColorSelectionListener listener) {
        this.colors = colors;
        this.listener = listener;

        Context context = AppContext.getInstance().getAppContext();
        selectedColor = Config.d(context, ThemeHelper.getThemeKey(context));
    }

    @Override
    public PrimaryColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View colorView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_primary_color, viewGroup, false);

        return new PrimaryColorViewHolder(colorView);
    }

    @Override
    public void onBindViewHolder(PrimaryColorViewHolder viewHolder, int i) {

        int color = colors.get(i);
        viewHolder.colorView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (color == selectedColor) {
            selectedView = viewHolder.colorView;
            viewHolder.colorView.setImageResource(R.drawable.primary_color_checked);
        } else {
            viewHolder.colorView.setImageResource(R.drawable.primary_color_normal);
        }

        // The handler captures this row's colour and index; tapping the colour that is already
        // selected returns early and does not call the listener.
        viewHolder.itemView.setOnClickListener((view) -> {
            if (color == selectedColor) return;

            viewHolder.colorView.setImageResource(R.drawable.primary_color_checked);
            if (selectedView != null)
                selectedView.setImageResource(R.drawable.primary_color_normal);
            selectedView = viewHolder.colorView;
            selectedColor = color;

            // The listener is optional; with a null listener the check still moves.
            if (listener != null) listener.onColorSelected(colors.get(i));
        });
    }


    @Override
    public int getItemCount() {
        return colors == null ? 0 : colors.size();
    }

    public interface ColorSelectionListener {

        void onColorSelected(int color);
    }

    public class PrimaryColorViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.color_image)
        protected ImageView colorView;

        public PrimaryColorViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


}
