/*
 * Lists setting labels in a RecyclerView and marks at most one row as focused, with a visible
 * border, primary-colored text and a pulsing dot; the other rows get secondary text and no dot.
 * Focus is set from outside through setFocused, which rebinds the old and new rows, and can be
 * read back with getFocusedIndex. A tap only forwards the row position to the listener and does
 * not move focus.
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

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {

    /**
     * Set once at construction and never replaced; when it is null the adapter shows zero rows.
     */
    private final List<String> items;
    /**
     * -1 means no row is focused, which is also the starting state; negative values are never
     * passed to notifyItemChanged.
     */
    private int focusedIndex = -1;

    /** 点击回调接口 */
    public interface OnSettingClickListener {
        void onSettingClick(int position);
    }

    private final OnSettingClickListener listener;

    public SettingAdapter(List<String> items, OnSettingClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /** 设置焦点位置 */
    public void setFocused(int position) {
        // Example: moving focus from 1 to 3 rebinds rows 1 and 3, while setFocused(-1) rebinds
        // only the previously focused row and so clears its highlight.
        int prev = focusedIndex;
        focusedIndex = position;
        if (prev >= 0) notifyItemChanged(prev);
        if (position >= 0) notifyItemChanged(position);
    }

    public int getFocusedIndex() {
        return focusedIndex;
    }

    /**
     * Returns the same value as getItemCount.
     */
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_setting, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvItem.setText(items.get(position));
        applyStyle(holder, position);

        holder.settingCard.setOnClickListener(v -> {
            // Read at click time; a tap on a holder with NO_POSITION is dropped.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                listener.onSettingClick(adapterPosition);
            }
        });
    }

    private void applyStyle(ViewHolder holder, int position) {
        boolean isFocused = position == focusedIndex;

        int primary = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_primary);
        int secondary = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary);

        // 焦点背景框
        holder.ivBorder.setVisibility(isFocused ? View.VISIBLE : View.INVISIBLE);

        // 文字颜色
        holder.tvItem.setTextColor(isFocused ? primary : secondary);

        // 焦点小圆点
        if (isFocused) {
            holder.ivDot.setVisibility(View.VISIBLE);
            startDotAnimation(holder.ivDot);
        } else {
            // A recycled holder may still carry a running pulse from a row that was focused
            // earlier, so the animation is cleared along with hiding the dot.
            holder.ivDot.setVisibility(View.INVISIBLE);
            holder.ivDot.clearAnimation();
        }

        // Any animation on the card itself is cleared on every bind, whatever the focus state.
        holder.settingCard.clearAnimation();
    }

    /** 小圆点呼吸脉动动画 */
    private void startDotAnimation(View dot) {
        dot.clearAnimation();
        // Scales the dot from 60% to 140% around its center; REVERSE with INFINITE repeats gives a
        // 700 ms grow followed by a 700 ms shrink, repeating until cleared.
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
        return items == null ? 0 : items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBorder;
        LinearLayout settingCard;
        TextView tvItem;
        ImageView ivDot;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivBorder = itemView.findViewById(R.id.iv_border);
            settingCard = itemView.findViewById(R.id.setting_card);
            tvItem = itemView.findViewById(R.id.tv_setting_item);
            ivDot = itemView.findViewById(R.id.iv_setting_dot);
        }
    }
}
