package adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter with one row layout, ListView-style item clicks and item access, and helpers
 * that change the rows. It keeps its own copy of the rows; every change rebinds all rows, so the
 * positions that rows captured when they were bound stay current.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<SmartViewHolder> {

    private final List<T> mList = new ArrayList<>();
    private final int layoutId;
    private AdapterView.OnItemClickListener onItemClickListener;

    public BaseRecyclerAdapter(Collection<T> data, int layoutId) {
        this.layoutId = layoutId;
        if (data != null) {
            mList.addAll(data);
        }
    }

    protected abstract void onBindViewHolder(SmartViewHolder holder, T model, int position);

    /**
     * Called once for each row view the adapter creates; viewType is always 0.
     */
    protected void afterCreateViewHolder(View itemView, int viewType) {
    }

    @Override
    public SmartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        final SmartViewHolder holder = new SmartViewHolder(itemView);
        // The click reports the row's current position; the AdapterView argument is null.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });
        afterCreateViewHolder(itemView, viewType);
        return holder;
    }

    @Override
    public void onBindViewHolder(SmartViewHolder holder, int position) {
        onBindViewHolder(holder, mList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public int getCount() {
        return mList.size();
    }

    /**
     * The row at position, or null outside the list.
     */
    public T getItem(int position) {
        return position >= 0 && position < mList.size() ? mList.get(position) : null;
    }

    public List<T> getmList() {
        return mList;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void refresh(Collection<T> data) {
        mList.clear();
        if (data != null) {
            mList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void loadMore(T item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void loadMore(T item, int index) {
        mList.add(index, item);
        notifyDataSetChanged();
    }

    public void replace(T item, int index) {
        mList.set(index, item);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        mList.remove(index);
        notifyDataSetChanged();
    }

    /**
     * Rebinds every row after a row map was changed in place.
     */
    public void notifyListDataSetChanged() {
        notifyDataSetChanged();
    }
}
