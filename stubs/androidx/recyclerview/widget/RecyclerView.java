/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (androidx recyclerview library, not served
 * by the registries this project reaches): a small working list. It scrolls vertically and makes
 * one row view per item (no recycling of off-screen rows), created and bound by the adapter.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A scrolling column of the rows an {@link Adapter} creates and binds.
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Rows always stack in one column here, whatever the layout manager. */
    public void setLayoutManager(LayoutManager layoutManager) {
    }

    /** Shows the adapter's items at once, replacing the rows of an earlier adapter. */
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        holders.clear();
        rows.removeAllViews();
        if (adapter != null) {
            adapter.host = this;
            bindRows();
        }
    }

    /**
     * Binds every item: rows made earlier are bound again in place, the missing ones are created;
     * rows past the item count are removed.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // The view type passed is always 0 here; the library asks the adapter's
                // getItemViewType for each position and reuses holders across positions.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            // Every position is bound on each pass, unlike the library, which binds only the rows
            // that come on screen.
            adapter.onBindViewHolder(holders.get(position), position);
        }
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            rows.removeViewAt(rows.getChildCount() - 1);
        }
    }

    /**
     * Makes the rows of a list and fills them with its items.
     */
    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView host;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Binds all rows of the list showing this adapter again. */
        public final void notifyDataSetChanged() {
            if (host != null) {
                // Rows are bound again at once, before this returns; the library only marks the
                // data changed and requests a new layout pass.
                host.bindRows();
            }
        }
    }

    /**
     * The view of one row.
     */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * How rows are laid out; this list always stacks them in one column.
     */
    public abstract static class LayoutManager {
    }
}
