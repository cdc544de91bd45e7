// Stand-in for LevelUp Studio's ExpandableRecyclerView: a RecyclerView whose adapter shows group rows and the child rows of the one expanded group.
package com.levelupstudio.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ExpandableRecyclerView extends RecyclerView {
    private ExpandableAdapter expandableAdapter;

    public ExpandableRecyclerView(Context context) {
        super(context);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpandableAdapter(ExpandableAdapter adapter) {
        expandableAdapter = adapter;
        setAdapter(adapter);
    }

    /** Whether rows may be toggled now: not while the list is disabled. */
    public boolean a() {
        return isEnabled();
    }

    /** expandGroup(int): collapses the group open before. */
    public void a(int groupPosition) {
        expandableAdapter.expand(groupPosition);
    }

    /** collapseGroup(int) */
    public void b(int groupPosition) {
        expandableAdapter.collapse(groupPosition);
    }

    /** ExpandableViewHolder */
    public abstract static class c_2 extends RecyclerView.ViewHolder {
        public c_2(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter over groups and children: the adapter positions are the groups, with the children of
     * the expanded group right after it.
     */
    public abstract static class ExpandableAdapter extends RecyclerView.Adapter<c_2> {
        /** The expanded group, negative when none is. */
        int expandedPosition = -1;

        /** getGroupCount() */
        public abstract int a();

        /** getGroupViewType(int) */
        protected abstract int a(int groupPosition);

        /** getChildViewType(int, int) */
        protected abstract int a(int groupPosition, int childPosition);

        /** onBindGroupView */
        protected abstract void a(c_2 holder, int groupPosition);

        /** onBindChildView */
        protected abstract void a(c_2 holder, int groupPosition, int childPosition);

        /** getChildrenCount(int) */
        public abstract int b(int groupPosition);

        /** onCreateExpandableViewHolder */
        protected abstract c_2 b(ViewGroup parent, int viewType);

        /** getGroupId(int) */
        public abstract long d(int groupPosition);

        void expand(int groupPosition) {
            if (groupPosition == expandedPosition) {
                return;
            }
            if (expandedPosition >= 0) {
                collapse(expandedPosition);
            }
            expandedPosition = groupPosition;
            notifyItemRangeInserted(groupPosition + 1, b(groupPosition));
        }

        void collapse(int groupPosition) {
            if (groupPosition != expandedPosition) {
                return;
            }
            expandedPosition = -1;
            notifyItemRangeRemoved(groupPosition + 1, b(groupPosition));
        }

        /** The child index at an adapter position, or -1 for a group row. */
        private int childAt(int position) {
            int child = position - expandedPosition - 1;
            return expandedPosition >= 0 && child >= 0 && child < b(expandedPosition) ? child : -1;
        }

        /** The group of a group row at an adapter position. */
        private int groupAt(int position) {
            return expandedPosition >= 0 && position > expandedPosition ? position - b(expandedPosition) : position;
        }

        @Override
        public int getItemCount() {
            return a() + (expandedPosition >= 0 ? b(expandedPosition) : 0);
        }

        @Override
        public int getItemViewType(int position) {
            int child = childAt(position);
            return child >= 0 ? a(expandedPosition, child) : a(groupAt(position));
        }

        @Override
        public long getItemId(int position) {
            return childAt(position) >= 0 ? NO_ID : d(groupAt(position));
        }

        @Override
        public c_2 onCreateViewHolder(ViewGroup parent, int viewType) {
            return b(parent, viewType);
        }

        @Override
        public void onBindViewHolder(c_2 holder, int position) {
            int child = childAt(position);
            if (child >= 0) {
                a(holder, expandedPosition, child);
            } else {
                a(holder, groupAt(position));
            }
        }
    }
}
