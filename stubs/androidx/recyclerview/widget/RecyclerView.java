// Stand-in for androidx.recyclerview.widget.RecyclerView: a vertical ScrollView whose rows hold the adapter's
// item views side by side (one per row for a LinearLayoutManager, by span sizes for a GridLayoutManager).
// Items are made and bound on every data change; nothing is recycled.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {
    public static final int VERTICAL = LinearLayout.VERTICAL;

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getItemViewType() {
            return itemViewType;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) recyclerView.fill();
        }
    }

    private final LinearLayout rows;
    private LayoutManager layoutManager;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        fill();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // setAdapter(null) throws here, unlike RecyclerView, which accepts null; and
        // notifyDataSetChanged refreshes only the view the adapter was last set on.
        adapter.recyclerView = this;
        fill();
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        rows.removeAllViews();
        if (adapter == null || layoutManager == null) return;
        GridLayoutManager grid = layoutManager instanceof GridLayoutManager ? (GridLayoutManager) layoutManager : null;
        int spans = grid == null ? 1 : grid.getSpanCount();
        LinearLayout row = null;
        int used = spans;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A span size above spanCount is cut down to spanCount here, where GridLayoutManager
            // throws.
            int size = grid == null ? 1 : Math.min(spans, grid.getSpanSizeLookup().getSpanSize(i));
            if (used + size > spans) {
                row = new LinearLayout(getContext());
                row.setWeightSum(spans);
                rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                used = 0;
            }
            int type = adapter.getItemViewType(i);
            // The parent given to onCreateViewHolder is the row, not the RecyclerView as in the
            // library.
            ViewHolder holder = adapter.onCreateViewHolder(row, type);
            holder.itemViewType = type;
            adapter.onBindViewHolder(holder, i);
            ViewGroup.LayoutParams own = holder.itemView.getLayoutParams();
            row.addView(holder.itemView, new LinearLayout.LayoutParams(0, own == null ? LayoutParams.WRAP_CONTENT : own.height, size));
            used += size;
        }
    }
}
