/*
 * Binds a list of Channel objects to RecyclerView rows and tracks two list positions that drive
 * styling: the playing row and the focused row. Callers move these with setPlaying and setFocused,
 * which rebind only the previous and the new row. updateChannels replaces the list and clears both
 * positions. Binding fills number, name and source count; applyStyle then shows a bouncing
 * three-bar wave for the playing row, a pulsing dot for the focused one, or the number otherwise,
 * with brighter text in either state. Clicks report the channel and its current adapter position
 * to the listener.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 频道列表适配器。
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    public interface OnChannelClickListener {
        void onChannelClick(Channel channel, int position);
    }

    private List<Channel> channels;
    /**
     * -1 means no row. Both positions are list indices, not globalIndex values.
     */
    private int playingPosition = -1;
    private int focusedPosition = -1;
    private final OnChannelClickListener listener;

    public ChannelAdapter(List<Channel> channels, OnChannelClickListener listener) {
        this.channels = channels;
        this.listener = listener;
    }

    /** 替换数据源，重置播放/焦点状态 */
    public void updateChannels(List<Channel> newChannels) {
        // Old rows are removed and new ones inserted as two range notifications. Example: 5 old
        // and 8 new channels give remove(0, 5) then insert(0, 8).
        int oldCount = channels == null ? 0 : channels.size();
        int newCount = newChannels == null ? 0 : newChannels.size();

        if (oldCount > 0) {
            notifyItemRangeRemoved(0, oldCount);
        }

        // A null list becomes an empty one so getItemCount and binding keep working; the list
        // passed in is held by reference.
        this.channels = newChannels == null ? new ArrayList<>() : newChannels;
        this.playingPosition = -1;
        this.focusedPosition = -1;

        if (newCount > 0) {
            notifyItemRangeInserted(0, newCount);
        }
    }

    /** 设置正在播放的频道位置（只刷新变化的两项） */
    public void setPlaying(int position) {
        int oldPlaying = playingPosition;
        playingPosition = position;
        // Out-of-range positions are stored but not notified, so passing -1 only clears the old
        // highlight. Passing the current position again notifies that row twice.
        if (oldPlaying >= 0 && channels != null && oldPlaying < channels.size()) {
            notifyItemChanged(oldPlaying);
        }
        if (position >= 0 && channels != null && position < channels.size()) {
            notifyItemChanged(position);
        }
    }

    /** 设置焦点频道位置（只刷新变化的两项） */
    public void setFocused(int position) {
        int oldFocused = focusedPosition;
        focusedPosition = position;
        // Follows the same range rule as setPlaying, but for the focus highlight.
        if (oldFocused >= 0 && channels != null && oldFocused < channels.size()) {
            notifyItemChanged(oldFocused);
        }
        if (position >= 0 && channels != null && position < channels.size()) {
            notifyItemChanged(position);
        }
    }

    /** 获取当前正在播放的位置 */
    public int getPlayingPosition() {
        return playingPosition;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Channel channel = channels.get(position);

        holder.tvNumber.setText(String.valueOf(channel.globalIndex));
        holder.tvName.setText(channel.name);

        int urlCount = channel.getUrlCount();
        if (urlCount > 0) {
            holder.tvSrc.setVisibility(View.VISIBLE);
            // source_count is a format string that receives the URL count. Rows with no URLs use
            // INVISIBLE rather than GONE, so the label keeps its space and rows stay aligned.
            holder.tvSrc.setText(holder.itemView.getContext().getString(R.string.source_count, urlCount));
        } else {
            holder.tvSrc.setVisibility(View.INVISIBLE);
        }

        applyStyle(holder, position);

        // The handler is replaced on every bind. The position is read at click time because the
        // bound position can go stale after inserts or removals; NO_POSITION means the row is not
        // currently bound to a valid position. The channel passed on is the one captured at this
        // bind.
        holder.channelCard.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            listener.onChannelClick(channel, pos);
        });
    }

    /**
     * 应用样式：指示器、文字颜色、动画。
     * 状态优先级：正在播放 > 焦点 > 默认。
     */
    private void applyStyle(ViewHolder holder, int position) {
        // A row can be both playing and focused: the border follows focus, while the indicator
        // shows the wave because playing is checked first.
        boolean isPlaying = (position == playingPosition);
        boolean isFocused = (position == focusedPosition);

        int primaryColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_primary);
        int secondaryColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary);
        int hintColor    = ContextCompat.getColor(holder.itemView.getContext(), R.color.text_hint);

        // 焦点悬浮边框：有焦点时显示
        holder.ivBorder.setVisibility(isFocused ? View.VISIBLE : View.INVISIBLE);

        // 右侧指示器：播放优先于焦点
        if (isPlaying) {
            // Rows are recycled, so each branch sets the visibility of every indicator view and
            // stops animations left from an earlier binding.
            holder.tvNumber.setVisibility(View.GONE);
            holder.waveContainer.setVisibility(View.VISIBLE);
            holder.ivDot.setVisibility(View.GONE);
            startWaveAnimation(holder);
        } else if (isFocused) {
            holder.tvNumber.setVisibility(View.GONE);
            holder.waveContainer.setVisibility(View.GONE);
            holder.ivDot.setVisibility(View.VISIBLE);
            holder.waveBar1.clearAnimation();
            holder.waveBar2.clearAnimation();
            holder.waveBar3.clearAnimation();
            startDotAnimation(holder.ivDot);
        } else {
            holder.tvNumber.setVisibility(View.VISIBLE);
            holder.waveContainer.setVisibility(View.GONE);
            holder.ivDot.setVisibility(View.GONE);
            // The default branch clears both the dot and the bars, since a recycled view may still
            // carry either animation.
            holder.ivDot.clearAnimation();
            holder.waveBar1.clearAnimation();
            holder.waveBar2.clearAnimation();
            holder.waveBar3.clearAnimation();
        }

        // 文字颜色：焦点和播放态使用主色，默认态使用次要色
        boolean highlighted = isFocused || isPlaying;
        // The number colour changes too, but in both highlighted states the number itself is
        // hidden by the branch above.
        if (highlighted) {
            holder.tvName.setTextColor(primaryColor);
            holder.tvNumber.setTextColor(secondaryColor);
        } else {
            holder.tvName.setTextColor(secondaryColor);
            holder.tvNumber.setTextColor(hintColor);
        }

        // 清除卡片动画
        holder.channelCard.clearAnimation();
    }

    /** 启动 3 根竖条错位跳动动画 */
    private void startWaveAnimation(ViewHolder holder) {
        // 清除之前的动画
        holder.waveBar1.clearAnimation();
        // Clearing first restarts the bars in a known phase each time a playing row is rebound.
        holder.waveBar2.clearAnimation();
        holder.waveBar3.clearAnimation();

        // Bar1：先低后高
        ScaleAnimation bar1Anim = new ScaleAnimation(
            1f, 1f, 0.3f, 1.2f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 1.0f
        );
        // Each bar scales only vertically around its bottom edge (pivot 0.5, 1.0 of its own size),
        // so bars grow upward. Bar1 goes from 0.3 to 1.2 times its height over 600 ms, then
        // reverses, repeating until cleared.
        bar1Anim.setDuration(600);
        bar1Anim.setRepeatCount(Animation.INFINITE);
        bar1Anim.setRepeatMode(Animation.REVERSE);
        bar1Anim.setStartOffset(0);

        // Bar2：先高后低
        ScaleAnimation bar2Anim = new ScaleAnimation(
            1f, 1f, 1.2f, 0.3f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 1.0f
        );
        bar2Anim.setDuration(600);
        bar2Anim.setRepeatCount(Animation.INFINITE);
        bar2Anim.setRepeatMode(Animation.REVERSE);
        // Offsets of 0, 200 and 100 ms for bars 1, 2 and 3 stagger them. With reverse repeat, one
        // up-and-down cycle lasts 1200 ms.
        bar2Anim.setStartOffset(200);

        // Bar3：中等高度跳动
        ScaleAnimation bar3Anim = new ScaleAnimation(
            1f, 1f, 0.6f, 1.2f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 1.0f
        );
        bar3Anim.setDuration(600);
        bar3Anim.setRepeatCount(Animation.INFINITE);
        bar3Anim.setRepeatMode(Animation.REVERSE);
        bar3Anim.setStartOffset(100);

        holder.waveBar1.startAnimation(bar1Anim);
        holder.waveBar2.startAnimation(bar2Anim);
        holder.waveBar3.startAnimation(bar3Anim);
    }

    /** 启动选中圆点脉动动画（呼吸感节奏） */
    private void startDotAnimation(View dot) {
        // Clearing first restarts the pulse whenever a focused row is rebound.
        dot.clearAnimation();
        ScaleAnimation dotAnim = new ScaleAnimation(
            0.6f, 1.4f, 0.6f, 1.4f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        );
        // Both axes scale from 0.6 to 1.4 around the centre over 700 ms, then back, repeating
        // until applyStyle clears it.
        dotAnim.setDuration(700);
        dotAnim.setRepeatCount(Animation.INFINITE);
        dotAnim.setRepeatMode(Animation.REVERSE);
        dot.startAnimation(dotAnim);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return channels == null ? 0 : channels.size();
    }

    /**
     * Holds the view lookups done once per inflated row, so binding reuses them instead of
     * searching the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBorder;
        LinearLayout channelCard;
        TextView tvNumber;
        TextView tvName;
        TextView tvSrc;
        LinearLayout waveContainer;
        View waveBar1;
        View waveBar2;
        View waveBar3;
        ImageView ivDot;

        ViewHolder(View itemView) {
            super(itemView);
            ivBorder = itemView.findViewById(R.id.iv_border);
            channelCard = itemView.findViewById(R.id.channel_card);
            tvNumber = itemView.findViewById(R.id.tv_number);
            tvName = itemView.findViewById(R.id.tv_name);
            tvSrc = itemView.findViewById(R.id.tv_src);
            waveContainer = itemView.findViewById(R.id.wave_container);
            waveBar1 = itemView.findViewById(R.id.wave_bar1);
            waveBar2 = itemView.findViewById(R.id.wave_bar2);
            waveBar3 = itemView.findViewById(R.id.wave_bar3);
            ivDot = itemView.findViewById(R.id.iv_selected_dot);
        }
    }
}
