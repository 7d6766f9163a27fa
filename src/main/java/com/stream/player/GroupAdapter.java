/*
 * Binds a list of group names to RecyclerView rows and styles each row from three indices the
 * adapter keeps: selected, focused and playing. Callers move these with setSelected, setFocused
 * and setPlaying, and each setter refreshes only the old and new rows, so onBindViewHolder re-runs
 * applyStyle for just those rows. Tapping a row sets both selected and focused to it before
 * passing its position to the listener. updateGroups swaps the list, resets all three indices and
 * redraws every row.
 */
package com.stream.player;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GroupAdapter extends RecyclerView.Adapter<GroupAdapter.ViewHolder> {

    /**
     * Replaced as a whole by updateGroups; when null, getItemCount reports zero rows.
     */
    private List<String> groups;
    /**
     * Starts at the first row and goes back to 0 on each updateGroups.
     */
    private int selectedIndex = 0;
    /**
     * -1 means no row; the setters never notify a negative position, so passing -1 clears the
     * highlight and refreshes only the row that had it.
     */
    private int focusedIndex = -1;
    private int playingIndex = -1;

    /** 点击回调接口 */
    public interface OnGroupClickListener {
        void onGroupClick(int position);
    }

    private final OnGroupClickListener listener;

    public GroupAdapter(List<String> groups, OnGroupClickListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    /** 更新数据并重置选中、焦点和播放状态 */
    public void updateGroups(List<String> newGroups) {
        this.groups = newGroups;
        this.selectedIndex = 0;
        this.focusedIndex = -1;
        this.playingIndex = -1;
        // Every row is rebound because the reset indices would otherwise leave old highlights in
        // rows that were bound earlier.
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        // Both the previous and the new row are refreshed: moving from 2 to 5 rebinds rows 2 and
        // 5, so row 2 loses its style and row 5 gains it. A non-negative position goes straight to
        // notifyItemChanged, so it must be a valid row index.
        int prev = selectedIndex;
        selectedIndex = position;
        if (prev >= 0) notifyItemChanged(prev);
        if (position >= 0) notifyItemChanged(position);
    }

    public void setFocused(int position) {
        int prev = focusedIndex;
        focusedIndex = position;
        if (prev >= 0) notifyItemChanged(prev);
        if (position >= 0) notifyItemChanged(position);
    }

    public void setPlaying(int position) {
        int prev = playingIndex;
        playingIndex = position;
        if (prev >= 0) notifyItemChanged(prev);
        if (position >= 0) notifyItemChanged(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvGroup.setText(groups.get(position));
        applyStyle(holder, position);

        holder.groupCard.setOnClickListener(v -> {
            // The position is read when the click happens, not captured at bind time, because rows
            // may have moved since then; NO_POSITION means the holder has no current row, so the
            // click is ignored.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) return;
            // The styles are updated before the listener runs, so the listener sees the row
            // already marked as selected and focused.
            setSelected(adapterPosition);
            setFocused(adapterPosition);
            listener.onGroupClick(adapterPosition);
        });
    }

    private void applyStyle(ViewHolder holder, int position) {
        // Focus takes priority over playing: a row that is both shows the pulsing dot and hides
        // the playing bar, while the text uses the primary color in either state.
        boolean isFocused = position == focusedIndex;
        boolean isPlaying = position == playingIndex;

        int primary = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_primary);
        int secondary = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary);

        // 焦点背景框，使用 ivBorder
        holder.ivBorder.setVisibility(isFocused ? View.VISIBLE : View.INVISIBLE);

        // 文字：焦点或正在播放时用主色，否则用次色
        holder.tvGroup.setTextColor(isFocused || isPlaying ? primary : secondary);

        // 焦点动画：呼吸脉动小圆点
        holder.groupCard.clearAnimation();
        if (isFocused) {
            holder.playingBar.setVisibility(View.INVISIBLE);
            holder.ivDot.setVisibility(View.VISIBLE);
            startDotAnimation(holder.ivDot);
        } else if (isPlaying) {
            holder.playingBar.setVisibility(View.VISIBLE);
            holder.ivDot.setVisibility(View.INVISIBLE);
            // Holders are recycled, so a pulse started while this holder showed a focused row must
            // be stopped here, or the hidden dot would keep animating.
            holder.ivDot.clearAnimation();
        } else {
            holder.playingBar.setVisibility(View.INVISIBLE);
            holder.ivDot.setVisibility(View.INVISIBLE);
            holder.ivDot.clearAnimation();
        }
    }

    /** 小圆点呼吸脉动动画（焦点在分类上时） */
    private void startDotAnimation(View dot) {
        // Drops any animation left from an earlier bind before a new one starts.
        dot.clearAnimation();
        // Scales the dot from 60% to 140% around its own center; with REVERSE and INFINITE repeats
        // it grows for 700 ms, then shrinks for 700 ms, a 1.4 s pulse that lasts until it is
        // cleared.
        ScaleAnimation anim = new ScaleAnimation(
                0.6f, 1.4f, 0.6f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(700);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        dot.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        return groups == null ? 0 : groups.size();
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding does not repeat the
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBorder;
        LinearLayout groupCard;
        TextView tvGroup;
        View playingBar;
        ImageView ivDot;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBorder = itemView.findViewById(R.id.iv_border);
            groupCard = itemView.findViewById(R.id.group_card);
            tvGroup = itemView.findViewById(R.id.tv_group);
            playingBar = itemView.findViewById(R.id.group_playing_bar);
            ivDot = itemView.findViewById(R.id.iv_group_dot);
        }
    }
}
