/*
 * Gives bind code typed, chainable setters over a row's child views; a view found once is read
 * from this holder's cache afterwards, so rebinding a recycled row skips the tree search.
 */
package adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Row holder that finds and caches the row's views by id; id 0 is the row's root view.
 */
public class SmartViewHolder extends RecyclerView.ViewHolder {

    /**
     * Keyed by view id and kept for the holder's life, which keeps the same item view across
     * rebinds.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public SmartViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        if (id == 0) {
            return itemView;
        }
        View view = views.get(id);
        // An id absent from the row gives null; the stored null reads as a miss, so the search
        // repeats on each call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    /**
     * Each setter returns this, so calls chain, as in holder.text(...).setVisibility(...).
     */
    public SmartViewHolder text(int id, CharSequence text) {
        ((TextView) findViewById(id)).setText(text);
        return this;
    }

    public SmartViewHolder textColorId(int id, int colorId) {
        ((TextView) findViewById(id)).setTextColor(itemView.getResources().getColor(colorId));
        return this;
    }

    public SmartViewHolder setVisibility(int id, int visibility) {
        findViewById(id).setVisibility(visibility);
        return this;
    }

    public int getVisibility(int id) {
        return findViewById(id).getVisibility();
    }

    public SmartViewHolder setChecked(int id, boolean checked) {
        ((CompoundButton) findViewById(id)).setChecked(checked);
        return this;
    }

    public SmartViewHolder setOnCheckedChangeListener(int id, CompoundButton.OnCheckedChangeListener listener) {
        ((CompoundButton) findViewById(id)).setOnCheckedChangeListener(listener);
        return this;
    }
}
