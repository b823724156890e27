/*
 * Provides a RecyclerView adapter base for subclasses that supply only holder creation, binding
 * and an optional item type. View types index into the layout resources passed to the constructor.
 * Click and long-click handlers attached to each holder look up the current item and pass it to
 * listeners typed with the subclass itself. The items list is held by reference and changed
 * through setItems and addItem, which send the matching change notices.
 */
package de.selnoro.daytime_update_tool;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class CustomAdapter<A extends CustomAdapter<A, T, H>, T, H extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<H> {

  /**
   * An empty list that rejects add, so addItem throws until setItems supplies a mutable list.
   */
  protected List<T> items = Collections.emptyList();
  protected LayoutInflater inflater;
  protected ArrayList<Integer> mSectionPositions;
  /**
   * Indexed by view type, so the first layout serves type 0.
   */
  private final int[] resIDs;

  // -----------------------------------------------------------------------------
  
  protected ItemClickListener<A, T> itemClickListener;
  protected ItemLongClickListener<A, T> itemLongClickListener;

  // -----------------------------------------------------------------------------

  protected CustomAdapter(Context context, @LayoutRes int... resIDs) {
    inflater = LayoutInflater.from(context);
    this.resIDs = resIDs;
  }

  // -----------------------------------------------------------------------------

  @Override
  public H onCreateViewHolder(ViewGroup parent, int viewType) {
    // doGetItemType must return a valid index into resIDs, otherwise the lookup throws.
    final H holder = doCreateHolder(viewType, inflater.inflate(resIDs[viewType], parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Position is read at click time, not bind time, so it follows later inserts. A row being
        // removed or not laid out yet has no position and ignores the click.
        int position = holder.getAdapterPosition();
        if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
          // The cast holds because subclasses name themselves as A.
          itemClickListener.onItemClick((A) CustomAdapter.this, position, items.get(position));
        }
      }
    });
    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        int position = holder.getAdapterPosition();
        if (itemLongClickListener != null && position != RecyclerView.NO_POSITION) {
          itemLongClickListener.onItemLongClick((A) CustomAdapter.this, position, items.get(position));
        }
        // Returning true consumes the long press even with no listener, so no click follows it.
        return true;
      }
    });
    return holder;
  }

  @Override
  public int getItemViewType(int position) {
    // With the default type every row uses the first layout.
    return doGetItemType(items.get(position));
  }

  @Override
  public void onBindViewHolder(H holder, int position) {
    doBindHolder(holder, items.get(position));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  // -----------------------------------------------------------------------------

  protected abstract H doCreateHolder(int viewType, View itemView);

  protected int doGetItemType(T item) {
    return 0;
  }

  protected abstract void doBindHolder(H holder, T item);

  // -----------------------------------------------------------------------------

  public List<T> getItems() {
    return items;
  }

  public void setItems(List<T> items) {
    // The list is stored as given, not copied, so later outside changes are not signalled.
    this.items = items;
    // Every row is refreshed, because the whole list was replaced.
    notifyDataSetChanged();
  }

  public void addItem(T item) {
    items.add(item);
    // The new item's index is the new last position, for example 2 after a third item is added.
    notifyItemInserted(items.size() - 1);
  }

  // -----------------------------------------------------------------------------

  public void setItemClickListener(ItemClickListener<A, T> itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  public void setItemLongClickListener(ItemLongClickListener<A, T> itemLongClickListener) {
    this.itemLongClickListener = itemLongClickListener;
  }

  // -----------------------------------------------------------------------------

  public interface ItemClickListener<A, T> {

    void onItemClick(A adapter, int position, T item);
  }

  public interface ItemLongClickListener<A, T> {

    void onItemLongClick(A adapter, int position, T item);
  }

}
