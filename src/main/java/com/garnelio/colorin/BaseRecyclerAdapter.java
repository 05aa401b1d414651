/*
 * A RecyclerView adapter base that holds a list of items and leaves row binding to subclasses. The
 * constructor builds the view-type table from getViewTypes, so that subclass method runs before
 * any subclass field is initialized. Each holder is inflated from the layout of view type 0, and
 * each row is bound through bindItemView with the item at its position. If a click listener is set
 * at bind time, a click on a row passes its adapter position to that listener. setItems replaces
 * the whole list and refreshItem rebinds a single row.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter {
    private final LayoutInflater inflater;
    /**
     * Public and mutable; changing it directly does not notify the RecyclerView, whereas setItems
     * with notify true does.
     */
    public final List<T> items;
    private final SparseArray<ViewType> viewTypes;
    public OnItemClickListener onItemClickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.newViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((ItemViewHolder) holder, position);
    }

    public abstract void bindItemView(int position, View contentView, Object item);

    public abstract ViewType[] getViewTypes();

    public BaseRecyclerAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();
        this.viewTypes = ViewType.buildViewTypeMap(this.getViewTypes());
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int position) {
        return super.getItemId(position);
    }

    private ItemViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Whatever viewType is requested, the holder takes the layout registered for type 0 and is
        // tagged 0; buildViewTypeMap makes sure that entry exists whenever construction succeeded.
        ViewType info = this.viewTypes.get(0);
        if (info == null) {
            throw new RuntimeException("Can not find view type: 0");
        } else {
            View contentView = this.inflater.inflate(info.layoutRes, parent, false);
            return new ItemViewHolder(contentView, 0);
        }
    }

    private void bindViewHolder(final ItemViewHolder holder, int position) {
        View contentView = holder.contentView;
        this.bindItemView(position, contentView, this.items.get(position));
        // The listener is checked at bind time, so rows bound before it was set get no click
        // handler until they are rebound; the handler reads the field again on each click.
        if (this.onItemClickListener != null) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    int adapterPosition = holder.getAdapterPosition();
                    int layoutPosition = holder.getLayoutPosition();
                    // Reports the click only when the adapter and layout positions are both valid
                    // and equal; a click during a pending change or a removal is logged instead of
                    // being sent with a stale index.
                    if (layoutPosition != RecyclerView.NO_POSITION && adapterPosition != RecyclerView.NO_POSITION && layoutPosition == adapterPosition) {
                        new StringBuilder("RecyclerView onClick: ").append(adapterPosition).append(", ").append(layoutPosition);
                        BaseRecyclerAdapter.this.onItemClickListener.onItemClick(adapterPosition);
                    } else {
                        Log.e("BaseRecyclerViewAdapter", "RecyclerView onClick: " + adapterPosition + ", " + layoutPosition);
                    }

                }
            });
        }

    }

    public final T getItem(int index) {
        return this.items.get(index);
    }

    /**
     * Copies newItems into the adapter's own list, so later changes to the passed list do not
     * reach the adapter; with notify false the caller has to notify the RecyclerView.
     */
    public void setItems(List<T> newItems, boolean notify) {
        this.items.clear();
        this.items.addAll(newItems);
        if (notify) {
            notifyDataSetChanged();
        }

    }

    /**
     * Rebinds one row; a position outside the items (such as -1) is ignored.
     */
    public final void refreshItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            notifyItemChanged(position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The holder's contentView is the inflated row itself, and viewType is the type the holder was
     * created with.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        public View contentView;
        public int viewType;

        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);
            this.contentView = itemView;
            this.viewType = viewType;
        }
    }
}
