/*
 * Shows group names as tabs and marks one selected tab by setting the view's selected state and
 * full opacity, while the other tabs are drawn at half opacity. Tapping a tab moves the selection,
 * rebinding only the old and new tabs, and then reports the position to the listener. updateGroups
 * replaces the list, selects the first tab and redraws all tabs.
 */
package com.stream.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GroupTabAdapter extends RecyclerView.Adapter<GroupTabAdapter.ViewHolder> {

    private List<String> groups;
    private int selectedIndex = 0;

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    private final OnTabClickListener listener;

    public GroupTabAdapter(List<String> groups, OnTabClickListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    public void updateGroups(List<String> newGroups) {
        this.groups = newGroups;
        this.selectedIndex = 0;
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        int prev = selectedIndex;
        selectedIndex = position;
        // Both indices are checked against the current count, so -1, or an index left over after
        // the list shrank, is skipped instead of being notified.
        if (prev >= 0 && prev < getItemCount()) notifyItemChanged(prev);
        if (position >= 0 && position < getItemCount()) notifyItemChanged(position);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_tab, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvTab.setText(groups.get(position));
        boolean selected = position == selectedIndex;
        // Toggles the view's selected state, which state-list drawables or colors can respond to,
        // in addition to the alpha change below.
        holder.tvTab.setSelected(selected);
        holder.tvTab.setAlpha(selected ? 1f : 0.5f);

        holder.itemView.setOnClickListener(v -> {
            // Read at click time, so a tap after items have moved still reports the tab's current
            // row.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            setSelected(pos);
            listener.onTabClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTab;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTab = itemView.findViewById(R.id.tv_tab);
        }
    }
}
