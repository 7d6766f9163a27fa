/*
 * Runs a full-screen live-stream player for both remote-control (TV) and touch (mobile) use: it
 * loads a channel list through ChannelLoader, groups it by channel group, and plays channels with
 * one ExoPlayer instance. Playback runs playChannel, then playChannelInternal, which either
 * guesses the format from the URL or probes it with a background HEAD/GET request, then doPlay.
 * The player listener feeds errors and unexpected stream ends into triggerAutoSwitchSource, which
 * retries each source once and then walks the channel's other sources. A shared playSeq counter is
 * bumped by every new play, retry or manual source switch, and posted retries and background
 * probes compare against it to drop stale results. TV sidebars are driven mainly from
 * dispatchKeyEvent through adapter focus calls, while the mobile bar and panels work from touch,
 * and both read and write the same group, channel and playing indices.
 */
package com.stream.player;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 主界面 Activity（TV + Mobile 双端）
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "StreamPlayer";
    private static final String UPDATE_URL = "https://player.example/version.json";
    /**
     * Status keys passed to setStatus and updateMobileStatus. They are matched by exact string
     * value in a switch, so any other string, such as a localized "ready" or "network error" text,
     * falls to the default branch and blanks the status dot.
     */
    private static final String STATUS_CONNECTING = "STATUS_CONNECTING";
    private static final String STATUS_BUFFERING = "STATUS_BUFFERING";
    private static final String STATUS_LIVE = "STATUS_LIVE";
    /**
     * Minimum gap between handled focus moves in the sidebar. moveGroupFocus and moveChannelFocus
     * share lastKeyTime, so a press in either list that comes within 150 ms of the last handled
     * press is dropped.
     */
    private static final long KEY_THROTTLE_MS = 150;         // 按键节流间隔
    private static final long SIDEBAR_HIDE_DELAY = 5000;    // 侧边栏自动隐藏延迟
    /**
     * Once this long passes with no further digit, the buffered number is committed. A third digit
     * commits at once without waiting, so the longest number that can be typed has three digits.
     */
    private static final long NUMBER_INPUT_DELAY = 1500;     // 数字输入确认延迟
    private static final long INFO_CARD_HIDE_DELAY = 4000;   // 右上角卡片自动隐藏延迟
    private static final long CONTROL_BAR_HIDE_DELAY = 5000; // 底部控制栏自动隐藏延迟

    // 赞助图片
    private static final String DONATE_URL = "https://player.example/images/donate.png";
    /**
     * The same name is used for the bundled asset that is copied and for the file under
     * getFilesDir(). preloadDonateImage writes that file, and showExitDialog reads it in the
     * background.
     */
    private static final String DONATE_FILE = "donate.png";

    /**
     * Single player created in initPlayer and reused for every channel. Each play stops it and
     * sets a new media source, onPause and onResume toggle playWhenReady, and onDestroy releases
     * it.
     */
    private ExoPlayer player;
    private StyledPlayerView playerView;
    private RecyclerView rvChannels, rvGroups, rvSettings;
    private TextView tvChannelName, tvStatus, tvClock;
    private TextView tvNumberInput;       // 屏幕中央数字输入提示
    private TextView tvChannelNumber;     // 右下角数字常驻台标
    private TextView tvLoadingHint;       // 加载中底部提示文字
    private TextView tvErrorToast;        // 右上角错误 Toast
    private FrameLayout loadingOverlay;
    private ProgressBar progressBar;
    private LinearLayout sidebarLayout;   // 左侧分组+频道列表
    private LinearLayout settingsSidebarLayout; // 右侧设置侧边栏

    // 信息卡片（右上角）
    private View infoCard;
    private TextView tvCardNumber;
    private TextView tvCardChannelName;
    private TextView tvCardDatetime;
    private LinearLayout layoutSourceHint;
    private View dividerSource;
    private TextView tvCardSourceAction;
    private TextView tvCardSourceIndex;

    private ChannelAdapter channelAdapter;
    private GroupAdapter groupAdapter;
    private SettingAdapter settingAdapter;
    private ChannelLoader channelLoader;
    private SettingsManager settings;

    /**
     * Flat list in playlist order. applyChannels sets each globalIndex to its position plus one,
     * so allChannels.get(globalIndex - 1) finds a channel again, and playingGlobalIndex is read
     * the same way throughout.
     */
    private List<Channel> allChannels = new ArrayList<>();
    /**
     * Maps each group name to its channels and is rebuilt by applyChannels. currentGroupChannels
     * and mobileCurrentGroupChannels hold these same list objects, or a fresh empty list when a
     * group has no entry.
     */
    private Map<String, List<Channel>> groupChannelMap = new LinkedHashMap<>();
    /**
     * Channels shown in the TV sidebar. currentChannelIndex is a position in this list, not in
     * allChannels.
     */
    private List<Channel> currentGroupChannels = new ArrayList<>();
    private List<String> groups = new ArrayList<>();

    /**
     * currentGroupIndex indexes groups. currentChannelIndex is the focused row in
     * currentGroupChannels and is -1 after switchGroup. playingGlobalIndex is the 1-based
     * globalIndex of the channel last started, or -1 before any play, so every lookup checks it is
     * between 1 and allChannels.size().
     */
    private int currentGroupIndex = 0;
    private int currentChannelIndex = -1;
    private int playingGlobalIndex = -1;

    // 每个分组记录上次聚焦位置，切换回去时恢复
    private Map<String, Integer> groupLastPosition = new HashMap<>();

    // 当前频道已轮询的起始源索引，-1 表示未开始轮询
    private int switchSourceStartIndex = -1;  // 首次被调用时的起始源索引
    // 标记是否正在切换播放源（playChannelInternal 中置位，READY 时清除）
    private boolean isSwitchingSource = false;

    // 播放序列号：快速换台时自增，旧线程检测到序列号不匹配则丢弃结果
    private int playSeq = 0;

    // 当前源是否已重试过一次（首次失败后重试一次，再失败才切换下一个源）
    private boolean currentSourceRetried = false;

    /**
     * Digits typed so far. The pending numberRunnable empties it after it commits the number.
     */
    private StringBuilder numberBuffer = new StringBuilder();

    /**
     * Handler created with the activity on the main thread. Background threads post results
     * through it, and every delayed hide, debounce and clock runnable lives on it, so onDestroy
     * can cancel all of them with one call.
     */
    private final Handler handler = new Handler();
    private Runnable numberRunnable;
    /**
     * A single runnable hides both sidebars. Keeping one instance lets scheduleSidebarHide remove
     * it and post it again to restart the countdown, and lets hideSettingsSidebar cancel it.
     */
    private final Runnable sidebarHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideSidebar();
            hideSettingsSidebar();
        }
    };
    /**
     * Pending deferred channel-list refresh from moveGroupFocus. It is removed and replaced on
     * each group move, so only the last move within 200 ms rebuilds the list.
     */
    private Runnable updateChannelsRunnable;

    private boolean sidebarVisible = false;
    private boolean settingsSidebarVisible = false;
    private boolean focusOnGroup = false; // false=频道焦点, true=分组焦点

    private long lastKeyTime = 0;
    /**
     * Set on the first Back ACTION_DOWN and consumed on the matching ACTION_UP. A Back release
     * without a press this activity has seen, such as one left over from a closed dialog, does
     * nothing.
     */
    private boolean mBackKeyPressed = false;

    // 设置列表数据（TV/Mobile 共用）
    private TextView btnMobileExit;
    private RecyclerView rvMobileSettings;
    private SettingAdapter mobileSettingAdapter;
    /**
     * Labels shared by the TV and mobile SettingAdapter. Positions 0 to 5 are fixed by
     * initSettingItems and must match the three click switches and the indices 1 and 2 that the
     * toggle methods rewrite.
     */
    private List<String> settingItems = new ArrayList<>();

    // ==================== Mobile 触屏 ====================
    private View touchDismissOverlay;

    private LinearLayout mobileControlBar;
    private LinearLayout mobileChannelPanel;
    private LinearLayout mobileSettingsPanel;

    private TextView tvMobileClock;
    private TextView tvMobileChannelName;
    private TextView tvMobileStatus;
    private RecyclerView rvMobileChannels;
    private RecyclerView rvMobileGroups;

    private ChannelAdapter mobileChannelAdapter;
    private GroupTabAdapter mobileGroupTabAdapter;

    /**
     * Visibility flags for the mobile bar and panels. They change as soon as a show or hide
     * starts, while the views themselves stay visible until the fade-out or slide-out animation
     * ends.
     */
    private boolean mobileControlBarVisible = false;
    private boolean mobileChannelPanelVisible = false;
    private boolean mobileSettingsPanelVisible = false;

    /**
     * Channels of the group chosen in the mobile panel. syncTvSideState copies this reference into
     * currentGroupChannels when a channel is tapped.
     */
    private List<Channel> mobileCurrentGroupChannels = new ArrayList<>();
    private int mobileCurrentGroupIndex = 0;

    /**
     * Null until the bar is first shown. It is replaced on every timer reset, so removeCallbacks
     * always targets the latest posted hide.
     */
    private Runnable controlBarHideRunnable;

    // ==================== Activity 生命周期 ====================

    @Override
    protected void attachBaseContext(Context newBase) {
        // 强制系统字体缩放为 1.0，避免大字体模式破坏 UI 布局
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        // Pins text scaling on a copied configuration before the base context is attached, so
        // every resource lookup and inflation in this activity uses scale 1.0 whatever the system
        // setting is.
        config.fontScale = 1.0f;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so AppCompat and the inflated layout pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_main);

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Android P+ 允许内容延伸到刘海区域
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Short-edges mode lets the video draw under a display cutout on the long sides
            // instead of leaving a black band there.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Called here and again from onResume and onWindowFocusChanged, because the system can
        // bring the bars back whenever the window loses focus.
        hideSystemUI();

        // settings must exist before initSettingItems, which reads the boot and resize values to
        // build its labels.
        settings = new SettingsManager(this);
        channelLoader = new ChannelLoader(this);

        initSettingItems();
        // initViews binds playerView and the TV adapters, which initMobileViews, initPlayer and
        // applyChannels all use, so it has to run before them.
        initViews();
        initMobileViews();
        // The player is created before loadChannels, because applyChannels can start playback as
        // soon as the first channel list arrives.
        initPlayer();
        startClock();
        loadChannels();

        // 预置赞助图片（从 assets 复制到内部存储，按 MD5 增量更新）
        preloadDonateImage();
    }

    /**
     * Order fixes the positions: 0 interface, 1 boot startup, 2 resize mode, 3 update, 4 device
     * info, 5 about. Position 1 and 2 labels carry the current setting value.
     */
    private void initSettingItems() {
        settingItems.clear();
        settingItems.add(getString(R.string.setting_interface));
        settingItems.add(getBootStartupLabel());
        settingItems.add(getResizeModeLabel());
        settingItems.add(getString(R.string.setting_update));
        settingItems.add(getString(R.string.setting_device_info));
        settingItems.add(getString(R.string.setting_about));
    }

    private String getBootStartupLabel() {
        return settings.isBootStartup()
                ? getString(R.string.boot_startup_on)
                : getString(R.string.boot_startup_off);
    }

    /**
     * Flips the stored flag, rewrites the label at position 1 and refreshes that row in both
     * adapters, since both wrap the same settingItems list.
     */
    private void toggleBootStartup() {
        boolean newVal = !settings.isBootStartup();
        settings.setBootStartup(newVal);
        settingItems.set(1, getBootStartupLabel());
        settingAdapter.notifyItemChanged(1);
        mobileSettingAdapter.notifyItemChanged(1);
        showToast(newVal ? getString(R.string.boot_startup_enabled)
                         : getString(R.string.boot_startup_disabled));
    }

    /**
     * Mode 0 is fit and 1 is zoom, and any other stored value shows as fill, matching
     * applyResizeMode's default branch.
     */
    private String getResizeModeLabel() {
        switch (settings.getResizeMode()) {
            case 0:  return getString(R.string.resize_fit);
            case 1:  return getString(R.string.resize_zoom);
            default: return getString(R.string.resize_fill);
        }
    }

    /**
     * Cycles the stored mode 0 to 1 to 2 and back to 0, since (2 + 1) % 3 = 0. It then updates the
     * position 2 label in both lists and applies the new mode to the view at once, without
     * restarting playback.
     */
    private void toggleResizeMode() {
        int next = (settings.getResizeMode() + 1) % 3;
        settings.setResizeMode(next);
        settingItems.set(2, getResizeModeLabel());
        settingAdapter.notifyItemChanged(2);
        mobileSettingAdapter.notifyItemChanged(2);
        applyResizeMode();
    }

    /**
     * Same mapping as getResizeModeLabel, so the label and the actual scaling always agree,
     * including for an unexpected stored value, which falls to fill.
     */
    private void applyResizeMode() {
        int mode;
        switch (settings.getResizeMode()) {
            case 0:  mode = AspectRatioFrameLayout.RESIZE_MODE_FIT; break;
            case 1:  mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM; break;
            default: mode = AspectRatioFrameLayout.RESIZE_MODE_FILL; break;
        }
        playerView.setResizeMode(mode);
    }

    // ==================== 初始化 ====================

    private void initViews() {
        // Binds every TV-side view and wires the three TV lists. Adapters receive the live list
        // fields, and later changes go through updateChannels, updateGroups and notify calls
        // rather than new adapters.
        playerView = findViewById(R.id.player_view);
        rvChannels = findViewById(R.id.rv_channels);
        rvGroups = findViewById(R.id.rv_groups);
        rvSettings = findViewById(R.id.rv_settings);
        tvChannelName = findViewById(R.id.tv_channel_name);
        tvStatus = findViewById(R.id.tv_status);
        tvClock = findViewById(R.id.tv_clock);
        tvNumberInput = findViewById(R.id.tv_number_input);
        tvChannelNumber = findViewById(R.id.tv_channel_number);
        tvLoadingHint = findViewById(R.id.tv_loading_hint);
        tvErrorToast = findViewById(R.id.tv_error_toast);

        loadingOverlay = findViewById(R.id.loading_overlay);
        progressBar = findViewById(R.id.progress_bar);
        sidebarLayout = findViewById(R.id.sidebar_layout);
        settingsSidebarLayout = findViewById(R.id.settings_sidebar_layout);

        // 信息卡片
        infoCard = findViewById(R.id.info_card);
        tvCardNumber = findViewById(R.id.tv_card_number);
        tvCardChannelName = findViewById(R.id.tv_card_channel_name);
        tvCardDatetime = findViewById(R.id.tv_card_datetime);
        layoutSourceHint = findViewById(R.id.layout_source_hint);
        dividerSource = findViewById(R.id.divider_source);
        tvCardSourceAction = findViewById(R.id.tv_card_source_action);
        tvCardSourceIndex = findViewById(R.id.tv_card_source_index);

        // RecyclerView 不获取焦点，完全由 Activity 手动控制
        rvChannels.setFocusable(false);
        // dispatchKeyEvent moves focus itself by calling setFocused on the adapters. If these
        // lists could take D-pad focus, the highlighted row would drift away from
        // currentChannelIndex and the focused setting.
        rvChannels.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rvGroups.setFocusable(false);
        rvGroups.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rvSettings.setFocusable(false);
        rvSettings.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // 频道列表
        channelAdapter = new ChannelAdapter(currentGroupChannels, (channel, index) -> {
            currentChannelIndex = index;
            playChannel(channel);
            scheduleSidebarHide();
        });
        rvChannels.setLayoutManager(new LinearLayoutManager(this));
        rvChannels.setAdapter(channelAdapter);
        // With fixed size and no item animator, frequent setFocused and setPlaying refreshes
        // redraw at once without change animations piling up during fast key repeats.
        rvChannels.setHasFixedSize(true);
        rvChannels.setItemAnimator(null);

        // 分组列表
        groupAdapter = new GroupAdapter(groups, groupIndex -> {
            currentGroupIndex = groupIndex;
            switchGroup(groupIndex);
        });
        rvGroups.setLayoutManager(new LinearLayoutManager(this));
        rvGroups.setAdapter(groupAdapter);
        rvGroups.setItemAnimator(null);

        // 设置列表
        settingAdapter = new SettingAdapter(settingItems, position -> {
            switch (position) {
                case 0: hideSettingsSidebar(); showSourceDialog(); break;
                case 1: toggleBootStartup(); break;
                case 2: toggleResizeMode(); break;
                case 3: hideSettingsSidebar(); checkUpdate(); break;
                case 4: hideSettingsSidebar(); showDeviceInfoDialog(); break;
                case 5: hideSettingsSidebar(); showAboutDialog(); break;
            }
        });
        rvSettings.setLayoutManager(new LinearLayoutManager(this));
        rvSettings.setAdapter(settingAdapter);
    }

    /**
     * Binds the touch-side bar, panels and lists and wires their buttons. The panels share the
     * group list and setting labels with the TV side, but they keep their own selected group and
     * channel list until a channel is tapped.
     */
    private void initMobileViews() {
        // 触屏控制栏
        mobileControlBar = findViewById(R.id.mobile_control_bar);
        mobileChannelPanel = findViewById(R.id.mobile_channel_panel);
        mobileSettingsPanel = findViewById(R.id.mobile_settings_panel);
        touchDismissOverlay = findViewById(R.id.touch_dismiss_overlay);

        tvMobileClock = findViewById(R.id.tv_mobile_clock);
        tvMobileChannelName = findViewById(R.id.tv_mobile_channel_name);
        tvMobileStatus = findViewById(R.id.tv_mobile_status);

        rvMobileChannels = findViewById(R.id.rv_mobile_channels);
        rvMobileGroups = findViewById(R.id.rv_mobile_groups);
        rvMobileSettings = findViewById(R.id.rv_mobile_settings);
        btnMobileExit = findViewById(R.id.btn_mobile_exit);

        // 频道列表
        mobileChannelAdapter = new ChannelAdapter(mobileCurrentGroupChannels, (channel, index) -> {
            // currentChannelIndex is set before syncTvSideState swaps currentGroupChannels for the
            // mobile list, so after the swap the index points at the tapped channel in the TV list
            // too.
            currentChannelIndex = index;
            // 同步 TV 侧边栏状态，使其能正确反映当前频道和分组
            syncTvSideState();
            // 播放并关闭面板
            playChannel(channel);
            hideMobileChannelPanel();
        });
        rvMobileChannels.setFocusable(false);
        // Unlike the TV lists, these lists let their rows take focus, since they are driven by
        // touch rather than by dispatchKeyEvent.
        rvMobileChannels.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvMobileChannels.setLayoutManager(new LinearLayoutManager(this));
        rvMobileChannels.setAdapter(mobileChannelAdapter);

        // 分组 Tab
        mobileGroupTabAdapter = new GroupTabAdapter(groups, groupIndex -> {
            mobileCurrentGroupIndex = groupIndex;
            switchMobileGroup(groupIndex);
        });
        // Horizontal layout turns the shared group list into a scrolling tab strip.
        LinearLayoutManager tabLayout = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvMobileGroups.setFocusable(false);
        rvMobileGroups.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvMobileGroups.setLayoutManager(tabLayout);
        rvMobileGroups.setAdapter(mobileGroupTabAdapter);

        // 设置列表（复用 settingItems 数据）
        mobileSettingAdapter = new SettingAdapter(settingItems, position -> {
            switch (position) {
                case 0: hideMobileSettingsPanel(); showSourceDialog(); break;
                case 1: toggleBootStartup(); break;
                case 2: toggleResizeMode(); break;
                case 3: hideMobileSettingsPanel(); checkUpdate(); break;
                case 4: hideMobileSettingsPanel(); showDeviceInfoDialog(); break;
                case 5: hideMobileSettingsPanel(); showAboutDialog(); break;
            }
        });
        rvMobileSettings.setFocusable(false);
        rvMobileSettings.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        rvMobileSettings.setLayoutManager(new LinearLayoutManager(this));
        rvMobileSettings.setAdapter(mobileSettingAdapter);

        // 控制按钮
        findViewById(R.id.btn_prev_channel).setOnClickListener(v -> {
            hideMobileControlBar();
            moveAndPlay(-1);
        });
        findViewById(R.id.btn_next_channel).setOnClickListener(v -> {
            hideMobileControlBar();
            moveAndPlay(1);
        });
        findViewById(R.id.btn_channel_list).setOnClickListener(v -> {
            hideMobileControlBar();
            showMobileChannelPanel();
        });
        // Source buttons step through the playing channel's URLs with wraparound, and a
        // single-source channel only shows a toast.
        findViewById(R.id.btn_prev_source).setOnClickListener(v -> {
            hideMobileControlBar();
            switchSource(-1);
        });
        findViewById(R.id.btn_next_source).setOnClickListener(v -> {
            hideMobileControlBar();
            switchSource(1);
        });
        // Same card logic as the Info key. A multi-source channel shows a 1-based counter, so
        // currentUrlIndex 1 of 3 sources reads 2/3, and nothing shows before a channel has played.
        findViewById(R.id.btn_info).setOnClickListener(v -> {
            hideMobileControlBar();
            if (playingGlobalIndex >= 1 && playingGlobalIndex <= allChannels.size()) {
                Channel currentChannel = allChannels.get(playingGlobalIndex - 1);
                if (currentChannel.getUrlCount() > 1) {
                    showInfoCardWithSource(currentChannel, currentChannel.currentUrlIndex + 1, currentChannel.getUrlCount());
                } else {
                    showInfoCard(currentChannel);
                }
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(v -> {
            hideMobileControlBar();
            showMobileSettingsPanel();
        });

        // 触屏退出按钮
        btnMobileExit.setOnClickListener(v -> {
            hideMobileControlBar();
            showExitDialog();
        });

        // 透明覆盖层 —— 点击关闭面板
        touchDismissOverlay.setOnClickListener(v -> {
            hideMobileChannelPanel();
            hideMobileSettingsPanel();
        });

        // 单击播放画面 → 显示/隐藏控制栏
        playerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!mobileChannelPanelVisible && !mobileSettingsPanelVisible) {
                    if (mobileControlBarVisible) {
                        hideMobileControlBar();
                    } else {
                        showMobileControlBar();
                    }
                }
            }
            return true;
        });
    }

    // ==================== Mobile 控制栏 ====================

    private void showMobileControlBar() {
        // Already visible, so the auto-hide is only pushed back.
        if (mobileControlBarVisible) {
            resetControlBarTimer();
            return;
        }
        // 控制条显示时，隐藏右上角频道信息卡片
        if (infoCardHideRunnable != null) handler.removeCallbacks(infoCardHideRunnable);
        if (infoCard != null) infoCard.setVisibility(View.GONE);

        mobileControlBarVisible = true;

        mobileControlBar.setVisibility(View.VISIBLE);
        btnMobileExit.setVisibility(View.VISIBLE);

        // The bar and the exit button get separate animation objects because one Animation
        // instance cannot run on two views at once.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(200);
        mobileControlBar.startAnimation(fadeIn);

        AlphaAnimation fadeInExit = new AlphaAnimation(0f, 1f);
        fadeInExit.setDuration(200);
        btnMobileExit.startAnimation(fadeInExit);

        resetControlBarTimer();
    }

    /**
     * The flag is cleared at once, so repeated calls during the 200 ms fade return early. The
     * views become GONE only when their fade ends, and the auto-hide runnable is removed because
     * the bar is already hiding.
     */
    private void hideMobileControlBar() {
        if (!mobileControlBarVisible) return;
        mobileControlBarVisible = false;

        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(200);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                mobileControlBar.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        mobileControlBar.startAnimation(fadeOut);

        AlphaAnimation fadeOutExit = new AlphaAnimation(1f, 0f);
        fadeOutExit.setDuration(200);
        fadeOutExit.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                btnMobileExit.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        btnMobileExit.startAnimation(fadeOutExit);

        if (controlBarHideRunnable != null) handler.removeCallbacks(controlBarHideRunnable);
    }

    /**
     * Cancels any pending hide and posts a new one, so the bar disappears CONTROL_BAR_HIDE_DELAY
     * after the most recent show or repeat tap.
     */
    private void resetControlBarTimer() {
        if (controlBarHideRunnable != null) handler.removeCallbacks(controlBarHideRunnable);
        controlBarHideRunnable = this::hideMobileControlBar;
        handler.postDelayed(controlBarHideRunnable, CONTROL_BAR_HIDE_DELAY);
    }

    // ==================== Mobile 频道面板 ====================

    private void showMobileChannelPanel() {
        // Slides the panel in from one of its own widths to the left, fades in the overlay that
        // catches outside taps, and then loads the playing channel's group into the panel.
        if (mobileChannelPanelVisible) return;
        mobileChannelPanelVisible = true;

        mobileChannelPanel.setVisibility(View.VISIBLE);
        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        slideIn.setDuration(250);
        mobileChannelPanel.startAnimation(slideIn);

        touchDismissOverlay.setVisibility(View.VISIBLE);
        AlphaAnimation fadeOverlay = new AlphaAnimation(0f, 1f);
        fadeOverlay.setDuration(250);
        touchDismissOverlay.startAnimation(fadeOverlay);

        syncMobileChannelPanel();
    }

    /**
     * Slides the panel back out to the left and marks it GONE when the slide ends. The overlay is
     * handled after the flag is cleared so hideTouchOverlay sees this panel as closed.
     */
    private void hideMobileChannelPanel() {
        if (!mobileChannelPanelVisible) return;
        mobileChannelPanelVisible = false;

        TranslateAnimation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        slideOut.setDuration(200);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                mobileChannelPanel.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        mobileChannelPanel.startAnimation(slideOut);

        hideTouchOverlay();
    }

    // ==================== Mobile 设置面板 ====================

    private void showMobileSettingsPanel() {
        // Mirror of the channel panel, but it enters from the right: the start offset is +1 of its
        // own width.
        if (mobileSettingsPanelVisible) return;
        mobileSettingsPanelVisible = true;

        mobileSettingsPanel.setVisibility(View.VISIBLE);
        TranslateAnimation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        slideIn.setDuration(250);
        mobileSettingsPanel.startAnimation(slideIn);

        touchDismissOverlay.setVisibility(View.VISIBLE);
        AlphaAnimation fadeOverlay = new AlphaAnimation(0f, 1f);
        fadeOverlay.setDuration(250);
        touchDismissOverlay.startAnimation(fadeOverlay);
    }

    /**
     * Slides the panel out to the right, and the view is set GONE only when the animation ends.
     */
    private void hideMobileSettingsPanel() {
        if (!mobileSettingsPanelVisible) return;
        mobileSettingsPanelVisible = false;

        TranslateAnimation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        slideOut.setDuration(200);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                mobileSettingsPanel.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        mobileSettingsPanel.startAnimation(slideOut);

        hideTouchOverlay();
    }

    /**
     * Runs after the caller has cleared its own flag. It fades the overlay only when the other
     * panel is closed too, so closing one of two open panels keeps the overlay.
     */
    private void hideTouchOverlay() {
        if (mobileChannelPanelVisible || mobileSettingsPanelVisible) return;
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(200);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                touchDismissOverlay.setVisibility(View.GONE);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        touchDismissOverlay.startAnimation(fadeOut);
    }

    // ==================== Mobile 频道面板数据 ====================

    private void syncMobileChannelPanel() {
        // Opens the panel on the playing channel's group when it can be found, and otherwise on
        // the TV sidebar's current group. With no groups loaded yet it does nothing.
        if (groups.isEmpty()) return;
        int targetIndex = currentGroupIndex;
        if (playingGlobalIndex > 0 && playingGlobalIndex <= allChannels.size()) {
            Channel playing = allChannels.get(playingGlobalIndex - 1);
            int pgIndex = groups.indexOf(playing.group);
            if (pgIndex >= 0) targetIndex = pgIndex;
        }
        mobileCurrentGroupIndex = targetIndex;

        // Both the tab highlight and the scroll position follow the chosen group before its
        // channels are loaded.
        mobileGroupTabAdapter.setSelected(targetIndex);
        // 滚动分组条到选中位置
        rvMobileGroups.scrollToPosition(targetIndex);

        switchMobileGroup(targetIndex);
    }

    /**
     * Out-of-range indices are ignored. The playing row is found by matching globalIndex, so the
     * highlight appears only when the playing channel belongs to this group.
     */
    private void switchMobileGroup(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= groups.size()) return;
        mobileCurrentGroupIndex = groupIndex;
        List<Channel> channels = groupChannelMap.get(groups.get(groupIndex));
        mobileCurrentGroupChannels = channels != null ? channels : new ArrayList<>();
        mobileGroupTabAdapter.setSelected(groupIndex);
        mobileChannelAdapter.updateChannels(mobileCurrentGroupChannels);

        int playIdx = -1;
        for (int i = 0; i < mobileCurrentGroupChannels.size(); i++) {
            if (mobileCurrentGroupChannels.get(i).globalIndex == playingGlobalIndex) {
                playIdx = i; break;
            }
        }
        if (playIdx >= 0) {
            mobileChannelAdapter.setPlaying(playIdx);
            rvMobileChannels.scrollToPosition(playIdx);
        } else {
            mobileChannelAdapter.setPlaying(-1);
        }
    }

    /** 将 Mobile 面板选择的频道同步到 TV 侧边栏状态 */
    private void syncTvSideState() {
        currentGroupIndex = mobileCurrentGroupIndex;
        currentGroupChannels = mobileCurrentGroupChannels;
        channelAdapter.updateChannels(currentGroupChannels);
        groupAdapter.setSelected(currentGroupIndex);
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread. The dot colour follows the
     * same key mapping as setStatus, and any other key clears the dot while still updating the
     * name.
     */
    private void updateMobileStatus(String channelName, String status) {
        runOnUiThread(() -> {
            if (tvMobileChannelName != null) {
                tvMobileChannelName.setText(channelName);
            }
            if (tvMobileStatus != null) {
                switch (status) {
                    case STATUS_LIVE:
                        tvMobileStatus.setText("●");
                        tvMobileStatus.setTextColor(
                                ContextCompat.getColor(this, R.color.status_playing));
                        break;
                    case STATUS_CONNECTING:
                    case STATUS_BUFFERING:
                        tvMobileStatus.setText("●");
                        tvMobileStatus.setTextColor(
                                ContextCompat.getColor(this, R.color.status_buffering));
                        break;
                    default:
                        tvMobileStatus.setText("");
                        break;
                }
            }
        });
    }

    /**
     * 初始化播放器。
     * 使用 DefaultRenderersFactory 并优先使用扩展渲染器。
     *
     * 缓冲策略适配 IPTV 直播流：
     * - 快速起播：播放缓冲 1s
     * - 卡顿恢复：回切缓冲 3s
     * - 最大缓冲 20s
     */
    private void initPlayer() {
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        10_000,   // minBufferMs：播放中持续缓冲至少 10s，网络抖动时有余量
                        20_000,   // maxBufferMs：最大缓冲上限，防止内存占用过大
                        1_000,    // bufferForPlaybackMs：初始播放 1s 即起播，加载更快
                        3_000     // bufferForPlaybackAfterRebufferMs：卡顿后等 3s 恢复
                )
                .build();

        // 优先使用扩展渲染器
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        // The player is built once with the extension-preferring renderers and the IPTV buffer
        // settings. The listener added below drives the whole retry and source-switch flow.
        player = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        playerView.setUseController(false); // 禁用内置控制器，避免 OK 键触发进度条/暂停
        applyResizeMode();

        // Listener callbacks arrive on the main thread. READY ends a switch and stores the working
        // source, BUFFERING shows the overlay, and ENDED goes into triggerAutoSwitchSource. IDLE
        // is skipped while isSwitchingSource is set, because player.stop() in playChannelInternal
        // produces IDLE itself.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_READY:
                        Log.d(TAG, "onPlaybackStateChanged: READY | isSwitchingSource=" + isSwitchingSource);
                        // 播放就绪：先关闭加载蒙层，再更新状态
                        isSwitchingSource = false;
                        showLoadingOverlay(false, null);
                        setStatus(STATUS_LIVE);
                        // 播放成功，保存成功的源索引
                        if (playingGlobalIndex >= 1 && playingGlobalIndex <= allChannels.size()) {
                            Channel playing = allChannels.get(playingGlobalIndex - 1);
                            // The working index is stored by channel name, and playChannel reads
                            // it back the next time a channel with this name starts, so a backup
                            // that worked is tried first. Clearing the start index and retry flag
                            // lets a later failure begin a fresh cycle.
                            settings.saveUrlIndex(playing.name, playing.currentUrlIndex);
                            switchSourceStartIndex = -1;
                            currentSourceRetried = false;
                        }
                        break;
                    case Player.STATE_BUFFERING:
                        Log.d(TAG, "onPlaybackStateChanged: BUFFERING | isSwitchingSource=" + isSwitchingSource);
                        showLoadingOverlay(true, null);
                        setStatus(STATUS_BUFFERING);
                        break;
                    case Player.STATE_IDLE:
                        Log.d(TAG, "onPlaybackStateChanged: IDLE | isSwitchingSource=" + isSwitchingSource);
                        // 正在切换源时（isSwitchingSource=true）不处理
                        if (!isSwitchingSource) {
                            showLoadingOverlay(false, null);
                            setStatus(getString(R.string.status_standby));
                        }
                        break;
                    case Player.STATE_ENDED:
                        // 直播流意外结束（不触发 onPlayerError），同样走自动换源
                        Log.d(TAG, "onPlaybackStateChanged: ENDED | isSwitchingSource=" + isSwitchingSource);
                        triggerAutoSwitchSource();
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The overlay shows this code and message as its hint until
                // triggerAutoSwitchSource replaces it with a retry or source text.
                String detail = "code=" + error.errorCode + " " + error.getMessage();
                Log.e(TAG, "onPlayerError: " + detail);
                showLoadingOverlay(true, detail);
                triggerAutoSwitchSource();
            }
        });
    }

    // ==================== 错误 Toast（右上角） ====================

    private void showErrorToast(String message) {
        // The toast stays visible until hideErrorToast runs, which happens on every playChannel
        // and on most key presses.
        runOnUiThread(() -> {
            tvErrorToast.setText(message);
            tvErrorToast.setVisibility(View.VISIBLE);
            // 不自动隐藏
        });
    }

    private void hideErrorToast() {
        if (tvErrorToast == null) return;
        runOnUiThread(() -> tvErrorToast.setVisibility(View.GONE));
    }

    // ==================== 自动换源逻辑 ====================

    /**
     * 播放失败后自动换源（不递归、不阻塞主线程）
     * - 记录初始源索引，防止无限轮询
     * - 每个源失败后先重试一次，再切换下一个源
     */
    private void triggerAutoSwitchSource() {
        // Nothing is retried without a valid playing channel. Each source gets two attempts: the
        // first call for it retries the same source, and the next call advances. With 3 sources
        // starting at 0: fail, retry 0, fail, move to 1, fail, retry 1, fail, move to 2, fail,
        // retry 2, fail, then next is 0, which equals the start index, so it gives up.
        if (playingGlobalIndex < 1 || playingGlobalIndex > allChannels.size()) return;
        Channel ch = allChannels.get(playingGlobalIndex - 1);
        Log.d(TAG, "triggerAutoSwitchSource: ch=" + ch.name + " currentUrlIndex=" + ch.currentUrlIndex
                + " urlCount=" + ch.getUrlCount() + " switchSourceStartIndex=" + switchSourceStartIndex);

        // 首次被调用，记录起始源（防止轮询到同一源）
        if (switchSourceStartIndex < 0) {
            // The start index is recorded only once per cycle. playChannel, switchSource and READY
            // reset it to -1 so the next failure starts counting again from whatever source is
            // then current.
            switchSourceStartIndex = ch.currentUrlIndex;
        }

        // 当前源首次失败：重试一次
        if (!currentSourceRetried) {
            currentSourceRetried = true;
            Log.d(TAG, "triggerAutoSwitchSource: 当前源首次失败，立即重试一次");
            showLoadingOverlay(true, getString(R.string.status_retrying));
            // ++playSeq invalidates any probe or post still pending for the previous attempt, and
            // this posted retry is itself dropped if a channel change or another switch bumps the
            // counter before it runs.
            int retrySeq = ++playSeq;
            handler.post(() -> {
                if (retrySeq != playSeq) return;
                playChannelInternalRetry(ch);
            });
            return;
        }

        // 已重试过，重置标志，切换到下一个源
        currentSourceRetried = false;
        // With one source, (0 + 1) % 1 is 0, equal to the start index, so a single-source channel
        // gives up after its single retry.
        int nextIndex = (ch.currentUrlIndex + 1) % ch.getUrlCount();

        // 轮询一圈，所有源均失败，放弃
        if (nextIndex == switchSourceStartIndex) {
            Log.d(TAG, "triggerAutoSwitchSource: 所有源均失败，放弃");
            // The cycle state is reset so a manual source switch or channel change can start over.
            // The overlay hides and the error toast stays until a key press or new channel clears
            // it.
            switchSourceStartIndex = -1;
            isSwitchingSource = false;
            showLoadingOverlay(false, null);
            setStatus(getString(R.string.status_network_error));
            showErrorToast(getString(R.string.toast_channel_unavailable));
            return;
        }

        // This writes the shared Channel object, so the advanced source is also what the info
        // card, switchSource and the next READY save will see.
        ch.currentUrlIndex = nextIndex;
        // The text uses 1-based numbers, so index 1 of 3 sources is shown as source 2 of 3.
        final String statusText = getString(R.string.status_alt_source, ch.currentUrlIndex + 1, ch.getUrlCount());
        Log.d(TAG, "triggerAutoSwitchSource: 换源 → 源" + (ch.currentUrlIndex + 1) + "/" + ch.getUrlCount());
        setStatus(statusText);
        showLoadingOverlay(true, statusText);

        // 递增序列号，使所有旧线程失效，用新序列号发起播放
        final int seq = ++playSeq;
        // Posted rather than called directly, so the current listener callback finishes before the
        // player is stopped and set up again.
        handler.post(() -> {
            if (seq != playSeq) {
                Log.d(TAG, "triggerAutoSwitchSource: 已被新操作覆盖，丢弃 seq=" + seq);
                return;
            }
            playChannelInternal(ch);
        });
    }

    // ==================== 信息卡片 ====================

    /** 显示频道信息卡片（无源索引），4 秒后自动隐藏 */
    private void showInfoCard(Channel channel) {
        // Fills the card with the channel number, name and current date and time, hides the source
        // row and restarts the 4 s countdown.
        if (channel == null) return;

        tvCardNumber.setText(String.valueOf(channel.globalIndex));
        tvCardChannelName.setText(channel.name);
        tvCardDatetime.setText(getCurrentDatetime());

        // 隐藏源切换提示行
        dividerSource.setVisibility(View.GONE);
        layoutSourceHint.setVisibility(View.GONE);

        infoCard.setVisibility(View.VISIBLE);
        resetInfoCardTimer();
    }

    /** 显示卡片时显示源索引（多源时调用） */
    private void showInfoCardWithSource(Channel channel, int sourceIndex, int sourceTotal) {
        // sourceIndex is expected 1-based, as every caller passes currentUrlIndex + 1.
        if (channel == null) return;

        tvCardNumber.setText(String.valueOf(channel.globalIndex));
        tvCardChannelName.setText(channel.name);
        tvCardDatetime.setText(getCurrentDatetime());

        // 显示多源提示
        tvCardSourceIndex.setText(sourceIndex + "/" + sourceTotal);
        tvCardSourceAction.setText(getString(R.string.card_source_switch));
        dividerSource.setVisibility(View.VISIBLE);
        layoutSourceHint.setVisibility(View.VISIBLE);

        infoCard.setVisibility(View.VISIBLE);
        resetInfoCardTimer();
    }

    /**
     * The runnable is replaced on every call after the old one is removed, so the card hides 4 s
     * after the most recent show. showMobileControlBar removes it early when it hides the card.
     */
    private void resetInfoCardTimer() {
        if (infoCardHideRunnable != null) handler.removeCallbacks(infoCardHideRunnable);
        infoCardHideRunnable = () -> infoCard.setVisibility(View.GONE);
        handler.postDelayed(infoCardHideRunnable, INFO_CARD_HIDE_DELAY);
    }

    /**
     * Formats with the device's own locale, and for the time part with the user's 12- or 24-hour
     * setting, separated by two spaces.
     */
    private String getCurrentDatetime() {
        return DateFormat.getDateFormat(this).format(new Date())
                + "  "
                + DateFormat.getTimeFormat(this).format(new Date());
    }

    /**
     * Null until the first card is shown, which is why every removeCallbacks on it checks for null
     * first.
     */
    private Runnable infoCardHideRunnable;

    // ==================== 加载蒙层 ====================

    /** 显示/隐藏全屏加载蒙层，hint 为 null 时隐藏文字提示 */
    private void showLoadingOverlay(boolean show, String hint) {
        // The work is posted to the UI thread, so isSwitchingSource is read when the post runs,
        // not when the method is called. A non-null hint replaces the text. Showing with a null
        // hint during a switch keeps the earlier text, such as a source 2/3 message. Every other
        // case hides the text.
        runOnUiThread(() -> {
            Log.d(TAG, "showLoadingOverlay: show=" + show + " hint=" + hint + " isSwitchingSource=" + isSwitchingSource);
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
            if (tvLoadingHint != null) {
                if (show && hint != null) {
                    tvLoadingHint.setVisibility(View.VISIBLE);
                    tvLoadingHint.setText(hint);
                } else if (show && isSwitchingSource) {
                    // 切换源过程中保留已有提示文字
                } else {
                    tvLoadingHint.setVisibility(View.GONE);
                }
            }
        });
    }

    // ==================== 常驻台标 ====================

    private void updateChannelNumber(int num) {
        // The corner number is the channel's 1-based globalIndex, the same number accepted by the
        // digit keys.
        tvChannelNumber.setText(String.valueOf(num));
    }

    // ==================== 频道加载 ====================

    private void loadChannels() {
        // The status shows the connecting dot while the loader works.
        setStatus(STATUS_CONNECTING);
        // The loader runs on a worker thread, and each callback posts its UI work to the main
        // handler, so applyChannels always runs on the UI thread. Each list the loader reports is
        // applied in full, and each apply restarts playback.
        new Thread(() -> {

            channelLoader.loadOnStart(new ChannelLoader.Callback() {
                @Override
                public void onLocalLoaded(List<Channel> channels) {
                    handler.post(() -> {
                        applyChannels(channels);
                        setStatus(getString(R.string.status_ready));
                    });
                }

                @Override
                public void onRemoteUpdated(List<Channel> channels) {
                    handler.post(() -> applyChannels(channels));
                }

                @Override
                public void onFirstRun() {
                    // On the loader's first-run signal the overlay shows a data-loading hint until
                    // a list is applied or loading fails.
                    handler.post(() -> showLoadingOverlay(true, getString(R.string.status_data_loading)));
                }

                @Override
                public void onRemoteFailed(String error) {
                    handler.post(() -> {
                        showLoadingOverlay(false, null);
                        showErrorToast(getString(R.string.toast_channel_load_failed, error));
                    });
                }
            });
        }).start();
    }

    /** 应用频道列表到 UI，并自动播放上次频道或第一个 */
    private void applyChannels(List<Channel> channels) {
        // globalIndex is assigned 1-based in list order, so the third entry gets 3, which is also
        // the number typed on the remote to reach it.
        for (int i = 0; i < channels.size(); i++) {
            channels.get(i).globalIndex = i + 1;
        }
        allChannels = channels;

        // The map is rebuilt in channel order. Because it is a LinkedHashMap, groups keep the
        // order of first appearance, and each group's list keeps playlist order.
        groups = ChannelParser.getGroups(allChannels);
        groupChannelMap.clear();
        for (Channel ch : allChannels) {
            if (!groupChannelMap.containsKey(ch.group)) {
                groupChannelMap.put(ch.group, new ArrayList<>());
            }
            groupChannelMap.get(ch.group).add(ch);
        }

        // Both adapters get the new groups list, because the field now refers to a different list
        // than the one they were built with.
        groupAdapter.updateGroups(groups);
        mobileGroupTabAdapter.updateGroups(groups);

        // 尝试恢复上次播放
        if (settings.hasLastChannel()) {
            // A saved channel is looked up by its name and group, since globalIndex can change
            // between lists.
            restoreLastChannel();
        } else {
            // With no saved channel, the first group opens and its first entry plays.
            switchGroup(0);
            if (!currentGroupChannels.isEmpty()) {
                currentChannelIndex = 0;
                channelAdapter.setPlaying(0);
                playChannel(currentGroupChannels.get(0));
            }
        }
    }

    /**
     * Three tries in order: the saved name inside the saved group, then the first channel with
     * that name anywhere in playlist order, then the first channel of the first group. Each
     * successful try sets focus, highlight and scroll before playing.
     */
    private void restoreLastChannel() {
        String lastName = settings.getLastChannelName();
        String lastGroup = settings.getLastChannelGroup();
        // 找到对应分组，跳转并播放
        int groupIdx = groups.indexOf(lastGroup);
        if (groupIdx >= 0) {
            switchGroup(groupIdx);
            // 在该分组内找到频道
            for (int i = 0; i < currentGroupChannels.size(); i++) {
                if (currentGroupChannels.get(i).name.equals(lastName)) {
                    currentChannelIndex = i;
                    channelAdapter.setPlaying(i);
                    rvChannels.scrollToPosition(i);
                    playChannel(currentGroupChannels.get(i));
                    return;
                }
            }
        }
        // 找不到则在所有分组中查找第一个同名频道
        for (Channel ch : allChannels) {
            // This second pass covers a saved group that no longer exists or was renamed. The
            // first matching name in list order wins, in whichever group it now lives.
            if (ch.name.equals(lastName)) {
                int gi = groups.indexOf(ch.group);
                if (gi >= 0) {
                    switchGroup(gi);
                    for (int i = 0; i < currentGroupChannels.size(); i++) {
                        if (currentGroupChannels.get(i).name.equals(lastName)) {
                            currentChannelIndex = i;
                            channelAdapter.setPlaying(i);
                            rvChannels.scrollToPosition(i);
                            playChannel(currentGroupChannels.get(i));
                            return;
                        }
                    }
                }
            }
        }
        // 都找不到则播放第一个
        switchGroup(0);
        // Last resort when the saved name matches nothing. An empty first group leaves nothing
        // playing.
        if (!currentGroupChannels.isEmpty()) {
            currentChannelIndex = 0;
            channelAdapter.setPlaying(0);
            playChannel(currentGroupChannels.get(0));
        }
    }

    /** 切换分组，仅更新频道列表，不播放 */
    private void switchGroup(int groupIndex) {
        // Shows a group's channels without starting playback, and out-of-range indices are
        // ignored.
        if (groupIndex < 0 || groupIndex >= groups.size()) return;
        currentGroupIndex = groupIndex;
        List<Channel> channels = groupChannelMap.get(groups.get(groupIndex));
        currentGroupChannels = channels != null ? channels : new ArrayList<>();
        // 重置聚焦位置，防止使用旧分组的 currentChannelIndex
        currentChannelIndex = -1;
        // The list is refreshed first, then the group highlight, and then the playing row is
        // looked up by globalIndex, so the highlight only appears if the playing channel is in
        // this group.
        channelAdapter.updateChannels(currentGroupChannels);
        groupAdapter.setSelected(groupIndex);

        // 恢复播放高亮（不恢复焦点）
        int playIdx = -1;
        // A linear search by globalIndex is used because indexOf on Channel would depend on how
        // Channel defines equality.
        for (int i = 0; i < currentGroupChannels.size(); i++) {
            if (currentGroupChannels.get(i).globalIndex == playingGlobalIndex) {
                playIdx = i; break;
            }
        }
        if (playIdx >= 0) {
            channelAdapter.setPlaying(playIdx);
            rvChannels.scrollToPosition(playIdx);
        } else {
            channelAdapter.setPlaying(-1);
        }
    }

    // ==================== 播放 ====================

    /** 播放频道（外部调用），设置初始源索引和序列号，防止快速切换时的竞态 */
    private void playChannel(Channel channel) {
        // Entry point for starting a channel from any UI path. It restores the source index,
        // resets the retry cycle, bumps playSeq, updates the visible state and posts the real
        // start.
        if (channel == null) return;
        hideErrorToast();

        // 恢复保存的源索引
        int saved = settings.getUrlIndex(channel.name);
        // A saved index out of range, for example 3 for a channel that now lists 2 sources, falls
        // back to source 0.
        if (saved >= 0 && saved < channel.getUrlCount()) {
            channel.currentUrlIndex = saved;
        } else {
            channel.currentUrlIndex = 0;
        }
        switchSourceStartIndex = -1; // 重置，等待首次 onPlayerError/onPlaybackStateChanged(ENDED)
        currentSourceRetried = false;
        playSeq++;   // 自增序列号，使旧轮询线程失效

        // The counter was bumped above, so even a channel without a usable URL cancels pending
        // work from the previous channel. In that case no UI state changes.
        if (channel.getCurrentUrl() == null) return;

        tvChannelName.setText(channel.name);
        // playingGlobalIndex is set here, before playback succeeds, so the listener, the retry
        // logic and all highlight searches refer to this channel from now on.
        playingGlobalIndex = channel.globalIndex;
        updateChannelNumber(channel.globalIndex);
        showLoadingOverlay(true, null);
        setStatus(STATUS_CONNECTING);
        // The channel is remembered by name and group for restoreLastChannel on the next start.
        settings.saveLastChannel(channel.name, channel.group);
        // This uses currentGroupIndex as it stands, so it marks whichever group the TV sidebar
        // currently has selected.
        groupAdapter.setPlaying(currentGroupIndex);

        // Mobile 状态更新
        updateMobileStatus(channel.name, STATUS_CONNECTING);

        // 显示右上角频道信息卡片
        runOnUiThread(() -> {
            // The card shows on every channel start. The actual playback start is then posted, so
            // these UI updates are handled before the player is stopped and rebuilt.
            showInfoCard(channel);
        });

        // 投递到消息队列中开始播放
        handler.post(() -> playChannelInternal(channel));
    }

    /**
     * Starts the channel's current source: it marks a switch in progress, stops the old stream and
     * plays at once if the URL shows the format. Otherwise it probes on a worker thread and plays
     * the redirect-resolved URL.
     */
    private void playChannelInternal(Channel channel) {
        if (channel == null || channel.getCurrentUrl() == null) return;
        String url = channel.getCurrentUrl();
        Log.d(TAG, "playChannelInternal: " + channel.name + " url=" + url + " ua=" + channel.userAgent);
        // Set before stop() so the IDLE state that stop() causes is ignored by the listener and
        // does not flash the standby status.
        isSwitchingSource = true;

        player.stop();

        // 先通过 URL 特征快速识别格式，识别不了再用 HEAD 请求探测 Content-Type
        String mimeType = guessMimeType(url);
        // A non-null guess, including the empty string used for rtsp, rtmp and srt, skips the
        // network probe entirely.
        if (mimeType != null) {
            Log.d(TAG, "playChannelInternal: URL 特征识别 mimeType=" + mimeType);
            doPlay(channel, url, mimeType);
        } else {
            Log.d(TAG, "playChannelInternal: 无法识别格式，启动 HEAD 嗅探");
            showLoadingOverlay(true, getString(R.string.status_probing));
            // The current counter is captured without bumping it, because callers have already
            // bumped it. If a new play, retry or switch changes it while the probe runs, the
            // result is dropped.
            final int seq = playSeq;
            new Thread(() -> {
                // Probing is a blocking network call, so it runs off the UI thread, and only the
                // final doPlay is posted back.
                ProbeResult probe = probeContentType(url, channel.userAgent);
                Log.d(TAG, "probeContentType 结果: " + probe.mimeType + " finalUrl=" + probe.finalUrl);
                handler.post(() -> {
                    // 快速切台：序列号已更新，说明此线程的结果已过期，丢弃
                    if (seq != playSeq) {
                        Log.d(TAG, "probeContentType: seq 已过期，丢弃");
                        return;
                    }
                    doPlay(channel, probe.finalUrl, probe.mimeType);
                });
            }).start();
        }
    }

    /**
     * 重试播放（不弹 toast、不递增序列号），嗅探使用较短超时。
     */
    private void playChannelInternalRetry(Channel channel) {
        // Same flow as playChannelInternal, but it leaves isSwitchingSource as it is and uses a
        // 1500 ms probe timeout. playSeq was already bumped by triggerAutoSwitchSource before this
        // was posted.
        if (channel == null || channel.getCurrentUrl() == null) return;
        String url = channel.getCurrentUrl();
        Log.d(TAG, "playChannelInternalRetry: " + channel.name + " url=" + url);

        player.stop();

        String mimeType = guessMimeType(url);
        if (mimeType != null) {
            doPlay(channel, url, mimeType);
        } else {
            // A retry probe is dropped if anything bumped playSeq while it ran.
            final int retrySeq = playSeq;
            new Thread(() -> {
                ProbeResult probe = probeContentTypeWithTimeout(url, channel.userAgent, 1500);
                Log.d(TAG, "重试嗅探结果: " + probe.mimeType + " finalUrl=" + probe.finalUrl);
                handler.post(() -> {
                    if (retrySeq != playSeq) return;
                    doPlay(channel, probe.finalUrl, probe.mimeType);
                });
            }).start();
        }
    }

    /**
     * 根据 URL 扩展名或特殊路径快速推断 MIME 类型，无网络请求。
     * 返回 null 表示无法推断，需要通过 HEAD 请求探测。
     */
    private String guessMimeType(String url) {
        String lower = url.toLowerCase();
        if (lower.contains(".m3u8"))  return MimeTypes.APPLICATION_M3U8;
        if (lower.contains(".mp4"))   return MimeTypes.VIDEO_MP4;
        if (lower.contains(".mkv"))   return MimeTypes.VIDEO_MATROSKA;
        if (lower.contains(".flv"))   return MimeTypes.VIDEO_FLV;
        if (lower.contains(".ts"))    return MimeTypes.VIDEO_MP2T;
        // RTSP/RTMP/SRT 协议传空字符串，让 DefaultMediaSourceFactory 自动识别
        if (lower.startsWith("rtsp://") || lower.startsWith("rtmp://") || lower.startsWith("srt://"))
            return "";
        // 组播地址：路径中包含 224.x.x.x ~ 239.x.x.x 地址段
        if (Pattern.compile("/(22[4-9]|23[0-9])\\.\\d+\\.\\d+\\.\\d+").matcher(url).find())
            return MimeTypes.VIDEO_MP2T;
        return null;
    }

    /**
     * HEAD 探针结果，携带最终 URL（跟随 30x 重定向后）和 MIME 类型。
     * 用于将已解析的最终 URL 直接传给播放器，避免 ExoPlayer 再次请求原始 URL。
     */
    private static class ProbeResult {
        /**
         * mimeType is never null when built by the probe methods, and finalUrl is the URL after
         * redirects or the original URL when every request failed.
         */
        final String mimeType;
        final String finalUrl;
        ProbeResult(String mimeType, String finalUrl) {
            this.mimeType = mimeType; this.finalUrl = finalUrl;
        }
    }

    /**
     * 用 HEAD/GET 请求探测 URL 的 Content-Type 和最终重定向地址。
     * 始终返回非 null MIME，无法识别时默认 APPLICATION_M3U8。
     * finalUrl 为跟随重定向后的真实地址，播放时直接用此 URL。
     */
    private ProbeResult probeContentType(String url, String userAgent) {
        // The normal timeout for first attempts is 3000 ms for both connect and read.
        return probeContentTypeWithTimeout(url, userAgent, 3000);
    }

    /** 嗅探超时可配置版本，自动重试时用较短超时(1500ms)防止多次尝试累积过长 */
    private ProbeResult probeContentTypeWithTimeout(String url, String userAgent, int timeoutMs) {
        // Without a channel user agent the probe sends "ExoPlayerLib", the same fallback doPlay
        // gives the data source.
        String ua = (userAgent != null && !userAgent.isEmpty()) ? userAgent : "ExoPlayerLib";
        // A new client is built for each probe with the given timeouts. Redirects are followed, so
        // resp.request().url() below is the address actually served, which doPlay then uses
        // directly.
        OkHttpClient probeClient = new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        // HEAD is tried first to avoid a body, and GET follows only after a 4xx response or an
        // exception. The GET body is never read, and the response is closed by try-with-resources.
        String[] methods = {"HEAD", "GET"};
        for (String method : methods) {
            try {
                Call call = probeClient.newCall(
                        new Request.Builder()
                                .url(url)
                                .method(method, null)
                                .header("User-Agent", ua)
                                .build());
                try (Response resp = call.execute()) {
                    String finalUrl = resp.request().url().toString();
                    int code = resp.code();
                    String ct = resp.header("Content-Type");
                    Log.d(TAG, "probeContentType [" + method + "]: httpCode=" + code
                            + " finalUrl=" + finalUrl
                            + " Content-Type=" + ct);

                    // 4xx 客户端错误：换下一种请求方式再试
                    if (code >= 400 && code < 500) {
                        // A 4xx, for example 405 from a server that rejects HEAD, moves on to GET.
                        // If GET also returns 4xx, the loop ends and the original URL comes back
                        // with the M3U8 default. Any other code, 5xx included, still goes to
                        // Content-Type parsing.
                        Log.w(TAG, "probeContentType: " + method + " 返回 " + code + "，尝试降级");
                        continue;
                    }

                    // 解析 Content-Type
                    if (ct != null) {
                        // Checks run in order and the first hit wins.
                        // "application/vnd.apple.mpegurl" and "application/x-mpegurl" both contain
                        // "mpegurl" and give M3U8, and "video/mp2t" gives MPEG-TS. A missing or
                        // unknown type falls through to the M3U8 default with the final URL.
                        String lowerCt = ct.toLowerCase();
                        if (lowerCt.contains("mpegurl"))     return new ProbeResult(MimeTypes.APPLICATION_M3U8, finalUrl);
                        if (lowerCt.contains("mp2t") || lowerCt.contains("mpeg2"))    return new ProbeResult(MimeTypes.VIDEO_MP2T, finalUrl);
                        if (lowerCt.contains("mp4") || lowerCt.contains("mpeg4"))      return new ProbeResult(MimeTypes.VIDEO_MP4, finalUrl);
                        if (lowerCt.contains("matroska") || lowerCt.contains("mkv"))  return new ProbeResult(MimeTypes.VIDEO_MATROSKA, finalUrl);
                        if (lowerCt.contains("flv"))         return new ProbeResult(MimeTypes.VIDEO_FLV, finalUrl);
                    }
                    // 无可识别 MIME，默认 M3U8
                    return new ProbeResult(MimeTypes.APPLICATION_M3U8, finalUrl);
                }
            } catch (Exception e) {
                // A timeout or connection error on HEAD falls through to GET, and a failure on GET
                // ends the loop with the default result.
                Log.w(TAG, "probeContentType [" + method + "] 失败: " + e.getMessage());
            }
        }
        // 全部失败，默认 M3U8，原样 URL
        return new ProbeResult(MimeTypes.APPLICATION_M3U8, url);
    }

    /**
     * Builds a fresh OkHttp-backed media source for the given URL and MIME type and starts
     * playback. Success or failure is then reported only through the player listener.
     */
    private void doPlay(Channel channel, String url, String mimeType) {
        // A channel user agent is used when present, and otherwise the same "ExoPlayerLib"
        // fallback as the probe.
        String ua = (channel.userAgent != null && !channel.userAgent.isEmpty())
                ? channel.userAgent : "ExoPlayerLib";
        Log.d(TAG, "doPlay: ua=" + ua + " mimeType=" + mimeType + " url=" + url);

        // OkHttp 客户端：跟随重定向
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true);
        // The interceptor copies each channel header onto every request the data source makes,
        // playlist and media alike. header() replaces an existing value, so a channel entry
        // overrides the same header set by the data source, including User-Agent.
        if (channel.headers != null && !channel.headers.isEmpty()) {
            Map<String, String> headers = channel.headers;
            clientBuilder.addInterceptor(chain -> {
                Request.Builder reqBuilder = chain.request().newBuilder();
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    reqBuilder.header(entry.getKey(), entry.getValue());
                }
                return chain.proceed(reqBuilder.build());
            });
        }
        OkHttpClient okHttpClient = clientBuilder.build();

        OkHttpDataSource.Factory dataSourceFactory =
                new OkHttpDataSource.Factory(okHttpClient)
                        .setUserAgent(ua);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // An empty or null MIME type is left unset, so the media source factory infers the type
        // from the URI. This is how the rtsp, rtmp and srt cases are handled.
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(url);
        if (mimeType != null && !mimeType.isEmpty()) {
            itemBuilder.setMimeType(mimeType);
        }
        // mimeType 为空串时不设置，让 DefaultMediaSourceFactory 自动识别

        MediaItem mediaItem = itemBuilder.build();
        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);

        MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
        // setMediaSource replaces whatever the player held, prepare starts loading, and
        // playWhenReady makes it play once READY is reached, which the listener then reports.
        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * 按全局频道顺序移动并直接播放，跨分组时自动更新分组状态。
     */
    private void moveAndPlay(int direction) {
        // Steps through the whole list in global order rather than within a group. Crossing into
        // another group moves the TV sidebar state to that group before playing.
        if (allChannels.isEmpty()) return;

        // 从当前播放频道的 globalIndex 出发计算目标
        int currentGlobal = (playingGlobalIndex >= 1 && playingGlobalIndex <= allChannels.size())
                ? playingGlobalIndex - 1  // 转 0-based
                : -1;

        // With 10 channels and channel 10 playing (0-based 9), +1 gives 10, which wraps to 0. With
        // nothing playing, the step starts from 0, so +1 lands on the second channel and -1 wraps
        // to the last.
        int newGlobal = ((currentGlobal < 0 ? 0 : currentGlobal) + direction);
        if (newGlobal < 0) newGlobal = allChannels.size() - 1;
        if (newGlobal >= allChannels.size()) newGlobal = 0;

        Channel target = allChannels.get(newGlobal);
        // targetGroupIdx is found by name in groups, so the cross-group check compares it with the
        // sidebar's currentGroupIndex.
        int targetGroupIdx = groups.indexOf(target.group);

        // 跨分组：更新分组状态；同分组：只更新频道高亮
        if (targetGroupIdx != currentGroupIndex) {
            // Only the TV state is updated here, and the mobile panel resyncs from
            // playingGlobalIndex the next time it opens.
            currentGroupIndex = targetGroupIdx;
            List<Channel> channels = groupChannelMap.get(target.group);
            currentGroupChannels = channels != null ? channels : new ArrayList<>();
            channelAdapter.updateChannels(currentGroupChannels);
            groupAdapter.setSelected(targetGroupIdx);
        }

        // indexOf finds the target because the group lists hold the same Channel objects that
        // allChannels holds.
        int targetInGroup = currentGroupChannels.indexOf(target);
        currentChannelIndex = targetInGroup;
        channelAdapter.setPlaying(targetInGroup);
        // Clears the sidebar focus ring, so a later sidebar open places focus from the playing
        // row.
        channelAdapter.setFocused(-1);
        rvChannels.scrollToPosition(targetInGroup);

        // 直接播放 + 显示右上角频道信息卡片
        playChannel(target);
    }

    /**
     * 切换频道源（支持上一源/下一源），并显示源索引卡片
     */
    private void switchSource(int delta) {
        // Manual source change for the playing channel, with wraparound. It resets the automatic
        // cycle so a failure of the chosen source starts a new one from there.
        if (playingGlobalIndex < 1 || playingGlobalIndex > allChannels.size()) return;
        Channel ch = allChannels.get(playingGlobalIndex - 1);
        if (ch.getUrlCount() <= 1) {
            showToast(getString(R.string.toast_single_source));
            return;
        }
        // With 3 sources at index 0, delta -1 gives -1, which wraps to 2 and is shown as 3/3,
        // while delta +1 from index 2 wraps to 0.
        int newIndex = ch.currentUrlIndex + delta;
        if (newIndex < 0) newIndex = ch.getUrlCount() - 1;
        if (newIndex >= ch.getUrlCount()) newIndex = 0;
        ch.currentUrlIndex = newIndex;
        switchSourceStartIndex = -1; // 重置，允许自动轮询
        currentSourceRetried = false;
        playSeq++;   // 增加序列号，使旧线程失效
        final int displayIndex = newIndex;
        runOnUiThread(() -> showInfoCardWithSource(ch, displayIndex + 1, ch.getUrlCount()));
        // Called directly rather than posted. playChannelInternal stops the player and either
        // plays at once or starts a probe tied to the counter just bumped.
        playChannelInternal(ch);
    }

    // ==================== 设置：接口 ====================

    private void showSourceDialog() {
        // Lets the user set the channel-list URL, either by typing it or by sending it from
        // another device to a small local web server whose address is shown as text and as a QR
        // code. Both paths save the URL and force a reload through ChannelLoader.
        String savedUrl = settings.getRemoteUrl();
        // Prefers port 8080 and falls back to a system-assigned free port, and the same number
        // goes into the displayed URL and the server.
        int port = findAvailablePort(8080);

        // 弹窗前预先解析 IP，供 URL 栏显示；QR 本地生成
        final String sessionIp = getLocalIpAddress();
        String displayUrl = "http://" + sessionIp + ":" + port;

        // 提前启动 Server，供二维码使用
        ConfigServer.Strings htmlStrings = new ConfigServer.Strings(
                getString(R.string.html_page_title), getString(R.string.html_subtitle),
                getString(R.string.html_label), getString(R.string.html_placeholder),
                getString(R.string.html_submit), getString(R.string.html_hint),
                getString(R.string.html_success_title), getString(R.string.html_success_desc),
                getString(R.string.html_error_empty), getString(R.string.html_error_server));
        // The server is built and started before the dialog so the QR code works as soon as it is
        // visible. The dismiss listener set below stops it.
        ConfigServer preServer = new ConfigServer(port, htmlStrings);
        // This first listener is replaced further down once the dialog exists, so that a received
        // URL can also close the dialog.
        preServer.setOnUrlReceivedListener(url -> handler.post(() -> {
            if (!isValidUrl(url)) { showToast(getString(R.string.toast_invalid_url)); return; }
            settings.setRemoteUrl(url);
            setStatus(STATUS_CONNECTING);
            new Thread(() -> channelLoader.forceUpdate(new ChannelLoader.Callback() {
                @Override public void onLocalLoaded(List<Channel> c) {}
                @Override public void onRemoteUpdated(List<Channel> channels) {
                    handler.post(() -> { applyChannels(channels); setStatus(getString(R.string.status_ready)); showToast(getString(R.string.toast_update_success)); });
                }
                @Override public void onFirstRun() {}
                @Override public void onRemoteFailed(String error) {
                    handler.post(() -> { setStatus(getString(R.string.status_download_failed)); showToast(getString(R.string.toast_download_failed, error)); });
                }
            })).start();
        }));
        // If the server fails to start, only a log line results, and the dialog still opens with
        // manual entry working.
        try {
            preServer.start();
        } catch (Exception e) {
            Log.e(TAG, "ConfigServer 启动失败: " + e.getMessage());
        }

        // Sizes below are written in dp and multiplied by density, so 90 dp becomes 270 px at
        // density 3.
        float dpToPx = getResources().getDisplayMetrics().density;

        // 根布局
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(24 * dpToPx);
        root.setPadding(pad, (int)(16*dpToPx), pad, (int)(8*dpToPx));

        // ── 区域一：二维码 + 说明文字（横排）────────────────
        LinearLayout qrRow = new LinearLayout(this);
        qrRow.setOrientation(LinearLayout.HORIZONTAL);
        qrRow.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivQr = new ImageView(this);
        int qrSize = (int)(90 * dpToPx);
        LinearLayout.LayoutParams ivLp = new LinearLayout.LayoutParams(qrSize, qrSize);
        ivLp.rightMargin = (int)(14*dpToPx);
        ivQr.setLayoutParams(ivLp);
        // The QR code is rendered at the view's pixel size so no scaling blurs the modules, and on
        // failure the image simply stays empty.
        Bitmap qrBitmap = generateQrCode(displayUrl, qrSize);
        if (qrBitmap != null) ivQr.setImageBitmap(qrBitmap);

        LinearLayout qrText = new LinearLayout(this);
        qrText.setOrientation(LinearLayout.VERTICAL);
        qrText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView tvQrTitle = new TextView(this);
        tvQrTitle.setText(getString(R.string.qr_title));
        tvQrTitle.setTextSize(13f);
        tvQrTitle.setTextColor(0xFFC0C0C0);
        tvQrTitle.setPadding(0, 0, 0, (int)(6*dpToPx));

        TextView tvQrUrl = new TextView(this);
        tvQrUrl.setText(displayUrl);
        tvQrUrl.setTextSize(11f);
        tvQrUrl.setTextColor(0xFF888888);
        tvQrUrl.setBackgroundColor(0xFF111111);
        int urlPad = (int)(5*dpToPx);
        tvQrUrl.setPadding((int)(8*dpToPx), urlPad, (int)(8*dpToPx), urlPad);

        TextView tvQrHint = new TextView(this);
        tvQrHint.setText(getString(R.string.qr_hint));
        tvQrHint.setTextSize(10f);
        tvQrHint.setTextColor(0xFF555555);
        tvQrHint.setPadding(0, (int)(6*dpToPx), 0, 0);
        tvQrHint.setLineSpacing(2*dpToPx, 1f);

        qrText.addView(tvQrTitle);
        qrText.addView(tvQrUrl);
        qrText.addView(tvQrHint);

        qrRow.addView(ivQr);
        qrRow.addView(qrText);

        // ── 分隔线 ──────────────────────────────────────
        View divider = new View(this);
        divider.setBackgroundColor(0xFF242424);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        divLp.topMargin = (int)(14*dpToPx);
        divLp.bottomMargin = (int)(14*dpToPx);

        // ── 区域二：手动输入 ─────────────────────────────
        TextView tvManualLabel = new TextView(this);
        tvManualLabel.setText(getString(R.string.manual_label));
        tvManualLabel.setTextSize(12f);
        tvManualLabel.setTextColor(0xFF888888);
        tvManualLabel.setPadding(0, 0, 0, (int)(8*dpToPx));

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // Keeps the field inline instead of the full-screen editor that landscape keyboards
        // otherwise switch to, which matters on a TV screen.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setText(savedUrl);
        input.setSelectAllOnFocus(true);
        int inputPad = (int)(12*dpToPx);
        int inputPadV = (int)(10*dpToPx);
        input.setPadding(inputPad, inputPadV, inputPad, inputPadV);
        GradientDrawable inputBg = new GradientDrawable();
        inputBg.setColor(0xFF111111);
        inputBg.setStroke(1, 0xFF0077CC);
        inputBg.setCornerRadius(4 * dpToPx);
        input.setBackground(inputBg);

        root.addView(qrRow);
        root.addView(divider, divLp);
        root.addView(tvManualLabel);
        root.addView(input);

        // Wrapped in a ScrollView so the manual entry field stays reachable on short screens or
        // with the keyboard up.
        ScrollView scrollContainer = new ScrollView(this);
        scrollContainer.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollContainer.addView(root);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_interface_title))
                .setView(scrollContainer)
                .setPositiveButton(getString(R.string.dialog_confirm), (d, w) -> {
                    // The input is trimmed, then only the http or https prefix is checked. An
                    // invalid entry shows a toast, and the dialog still closes.
                    String url = input.getText().toString().trim();
                    if (!isValidUrl(url)) { showToast(getString(R.string.toast_invalid_url)); return; }
                    settings.setRemoteUrl(url);
                    setStatus(STATUS_CONNECTING);
                    // forceUpdate runs on its own thread, and only the remote callbacks matter
                    // here: success applies the list, which restarts playback, and failure shows
                    // the error in status and a toast.
                    new Thread(() -> channelLoader.forceUpdate(new ChannelLoader.Callback() {
                        @Override public void onLocalLoaded(List<Channel> channels) {}
                        @Override public void onRemoteUpdated(List<Channel> channels) {
                            handler.post(() -> { applyChannels(channels); setStatus(getString(R.string.status_ready)); showToast(getString(R.string.toast_update_success)); });
                        }
                        @Override public void onFirstRun() {}
                        @Override public void onRemoteFailed(String error) {
                            handler.post(() -> { setStatus(getString(R.string.status_download_failed)); showToast(getString(R.string.toast_download_failed, error)); });
                        }
                    })).start();
                })
                .setNegativeButton(getString(R.string.dialog_cancel), null)
                .create();

        // Dismissal by any route, including the buttons, Back or a received URL, stops the server
        // if it is still running.
        dialog.setOnDismissListener(d -> { if (preServer.isAlive()) preServer.stop(); });

        // 重建 preServer 的回调（需要 dialog 引用）
        preServer.setOnUrlReceivedListener(url -> handler.post(() -> {
            // This replaces the listener set before start(). It closes the dialog first, which
            // also stops the server through the dismiss listener, then saves the URL and reloads
            // as the manual path does.
            if (!isValidUrl(url)) { showToast(getString(R.string.toast_invalid_url)); return; }
            dialog.dismiss();
            settings.setRemoteUrl(url);
            setStatus(STATUS_CONNECTING);
            new Thread(() -> channelLoader.forceUpdate(new ChannelLoader.Callback() {
                @Override public void onLocalLoaded(List<Channel> channels) {}
                @Override public void onRemoteUpdated(List<Channel> channels) {
                    handler.post(() -> { applyChannels(channels); setStatus(getString(R.string.status_ready)); showToast(getString(R.string.toast_update_success)); });
                }
                @Override public void onFirstRun() {}
                @Override public void onRemoteFailed(String error) {
                    handler.post(() -> { setStatus(getString(R.string.status_download_failed)); showToast(getString(R.string.toast_download_failed, error)); });
                }
            })).start();
        }));

        dialog.show();
    }

    /** 获取设备本地 IP 地址（WiFi 或以太网） */
    private String getLocalIpAddress() {
        // Tries the Wi-Fi address first, then the first non-loopback IPv4 address on any interface
        // that is up, as for Ethernet. Errors and no match both give 127.0.0.1.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                int ip = wm.getConnectionInfo().getIpAddress();
                if (ip != 0) {
                    return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                            + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
                }
            }
            // WiFi 未连接时尝试从网络接口获取（以太网等）
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            // Interfaces are walked in the order the platform returns them, and the first IPv4
            // match is used.
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取 IP 失败: " + e.getMessage());
        }
        return "127.0.0.1";
    }

    /**
     * 查找可用端口。preferred 可用则直接返回，否则由 OS 自动分配一个空闲端口。
     */
    private int findAvailablePort(int preferred) {
        // Binding and closing at once tests whether the preferred port is free, for example 8080.
        // If binding fails, port 0 asks the system for any free port, and if that also fails the
        // preferred number is returned anyway.
        try {
            new ServerSocket(preferred).close();
            return preferred;
        } catch (Exception e) {
            // preferred 被占用，让 OS 自动分配一个空闲端口
            try (ServerSocket ss = new ServerSocket(0)) {
                return ss.getLocalPort();
            } catch (Exception ex) {
                return preferred; // 仍失败则退回 preferred
            }
        }
    }

    private boolean isValidUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * 本地生成 QR 码图片（无需网络），size=像素边长。
     * 使用 ZXing core 编码，输出 ARGB_8888 Bitmap 供 ImageView 直接显示。
     */
    private Bitmap generateQrCode(String text, int size) {
        // Encodes text as a size-by-size QR matrix and copies it pixel by pixel into an opaque
        // black-and-white bitmap. An encoding failure logs and returns null.
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 module keeps a thin quiet zone so the code fills most of the small
            // image.
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Row-major layout: pixel (x, y) goes to y * size + x, matching the stride
                    // passed to setPixels below.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bmp.setPixels(pixels, 0, size, 0, 0, size, size);
            return bmp;
        } catch (WriterException e) {
            Log.e(TAG, "二维码生成失败: " + e.getMessage());
            return null;
        }
    }

    // ==================== 设置：升级 ====================

    private void checkUpdate() {
        // Fetches the version JSON on a worker thread with 8 s timeouts, then shows one of three
        // dialogs on the UI thread: failure, already latest, or a new version.
        showToast(getString(R.string.toast_checking_update));
        new Thread(() -> {
            try {
                OkHttpClient c = new OkHttpClient.Builder()
                        .connectTimeout(8000, TimeUnit.MILLISECONDS)
                        .readTimeout(8000, TimeUnit.MILLISECONDS)
                        .build();
                Request req = new Request.Builder().url(UPDATE_URL).get().build();
                try (Response resp = c.newCall(req).execute()) {
                    // An HTTP error or empty body counts as a failed check, the same as a network
                    // exception.
                    if (!resp.isSuccessful() || resp.body() == null) {
                        handler.post(() -> showUpdateResult(false, null, null, null, false, false));
                        return;
                    }
                    String json = resp.body().string();
                    JSONObject obj = new JSONObject(json);
                    // Every key is required. A missing key or wrong type makes getString, getInt
                    // or getBoolean throw, which the outer catch turns into the failure dialog.
                    String displayName = obj.getString("version_name");
                    int remoteVersionCode = obj.getInt("version_code");
                    String updateInfo  = obj.getString("update_info");
                    String downloadUrl = obj.getString("download_url");
                    boolean forceUpdate = obj.getBoolean("force_update");
                    // Only the integer version code decides, so a higher remote code counts as
                    // newer whatever version_name says.
                    final boolean hasNew = (remoteVersionCode > BuildConfig.VERSION_CODE);
                    handler.post(() -> showUpdateResult(true, displayName, updateInfo, downloadUrl, forceUpdate, hasNew));
                }
            } catch (Exception e) {
                handler.post(() -> showUpdateResult(false, null, null, null, false, false));
            }
        }).start();
    }

    /**
     * With forceUpdate set, the new-version dialog has no cancel button and cannot be dismissed
     * with Back or an outside tap, so the only action left is the update.
     */
    private void showUpdateResult(boolean success, String displayName, String updateInfo,
                                   String downloadUrl, boolean forceUpdate, boolean hasNew) {
        if (!success) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_title))
                    .setMessage(getString(R.string.dialog_update_failed))
                    .setPositiveButton(getString(R.string.dialog_confirm), null)
                    .show();
            return;
        }
        if (!hasNew) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_update_title))
                    .setMessage(getString(R.string.dialog_already_latest, BuildConfig.VERSION_NAME))
                    .setPositiveButton(getString(R.string.dialog_confirm), null)
                    .show();
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_new_version, displayName))
                .setMessage(updateInfo)
                .setPositiveButton(getString(R.string.dialog_update_now), (d, w) -> downloadApk(downloadUrl));
        if (!forceUpdate) b.setNegativeButton(getString(R.string.dialog_cancel), null);
        b.setCancelable(!forceUpdate);
        b.show();
    }

    /**
     * Holds the receiver for the one download in progress, so it can be unregistered when that
     * download completes, when a new download starts, or in onDestroy.
     */
    private BroadcastReceiver downloadReceiver;

    /**
     * Queues the file with the system DownloadManager into app-specific storage. It then listens
     * for the completion broadcast of that one download id and hands the file to installApk.
     */
    private void downloadApk(String url) {
        showToast(getString(R.string.toast_download_start));
        try {
            File externalDir = getExternalFilesDir(null);
            File dir = externalDir != null ? externalDir : getFilesDir();
            File apkFile = new File(dir, "update.apk");
            // Any earlier file is removed first so the new download can be saved under the same
            // name.
            if (apkFile.exists()) apkFile.delete();
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setTitle(getString(R.string.notif_download_title));
            req.setDescription(getString(R.string.notif_download_desc));
            // When external app storage is missing, the request is pointed at the internal files
            // directory, and the receiver below resolves the same directory choice again.
            if (externalDir != null) req.setDestinationInExternalFilesDir(this, null, "update.apk");
            else req.setDestinationUri(Uri.fromFile(new File(getFilesDir(), "update.apk")));
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setAllowedOverRoaming(false);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            long downloadId = dm.enqueue(req);
            // Only one receiver is kept. Starting a second download unregisters the first
            // receiver, so only the newer download triggers an install.
            if (downloadReceiver != null) unregisterReceiver(downloadReceiver);
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Completion broadcasts for other downloads are ignored. The matching one
                    // unregisters the receiver before installing, so it runs only once.
                    if (id == downloadId) {
                        unregisterReceiver(downloadReceiver); downloadReceiver = null;
                        File restoreDir = getExternalFilesDir(null);
                        if (restoreDir == null) restoreDir = getFilesDir();
                        File downloaded = new File(restoreDir, "update.apk");
                        // Makes the file readable by everyone before install, for the plain file
                        // URI path used below API 24.
                        downloaded.setReadable(true, false);
                        installApk(downloaded);
                    }
                }
            };
            // On API 33 and later the receiver is registered with an explicit export flag, and
            // older versions use the plain call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            else registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) { showToast(getString(R.string.toast_download_failed, e.getMessage())); }
    }

    private void installApk(File apkFile) {
        try {
            // From API 24 a content URI from FileProvider is used, whose authority is the package
            // name plus ".fileprovider". Older versions pass a plain file URI, and failures only
            // show a toast.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile)
                    : Uri.fromFile(apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is set on the install intent, and the read-grant flag gives the installer
            // access to the content URI.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } catch (Exception e) { showToast(getString(R.string.toast_install_failed, e.getMessage())); }
    }

    // ==================== 设置：设备信息 ====================

    private void showDeviceInfoDialog() {
        // 网络类型 + IP
        String net = getString(R.string.device_network_unknown);
        // Gathers network type, addresses, hardware, screen, memory and storage into one text
        // block. Each part that fails keeps its "unknown" placeholder instead of aborting the
        // dialog.
        String ip4 = getString(R.string.device_ip_unknown);
        String ip6 = getString(R.string.device_ipv6_unsupported);
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getActiveNetworkInfo can be null with no connection, and the network type then
                // stays unknown.
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    if (ni.getType() == ConnectivityManager.TYPE_ETHERNET) net = getString(R.string.device_network_ethernet);
                    else if (ni.getType() == ConnectivityManager.TYPE_WIFI) net = getString(R.string.device_network_wifi);
                    else net = ni.getTypeName();
                }
            }
            StringBuilder ip6Sb = new StringBuilder();
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr.isLoopbackAddress()) continue;
                    String addrStr = addr.getHostAddress();
                    // Every IPv4 address found overwrites the previous one, so the one shown is
                    // the last IPv4 address on the last interface that is up, while all IPv6
                    // addresses are listed.
                    if (addr instanceof Inet4Address) ip4 = addrStr;
                    else if (addr instanceof Inet6Address) {
                        // Drops a scope suffix from link-local addresses, so "fe80::1%wlan0" shows
                        // as "fe80::1".
                        int zone = addrStr.indexOf('%');
                        if (zone >= 0) addrStr = addrStr.substring(0, zone);
                        // Each further IPv6 address goes on a new line indented by ten spaces, the
                        // same indent placed before the first IPv6 line in the text below.
                        if (ip6Sb.length() > 0) ip6Sb.append("\n          ");
                        ip6Sb.append(addrStr);
                    }
                }
            }
            if (ip6Sb.length() > 0) ip6 = ip6Sb.toString();
        } catch (Exception ignored) {}

        // 分辨率
        DisplayMetrics dm = new DisplayMetrics();
        // Reports the default display's pixel size through the older getMetrics call.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // 内存
        String memTotal = getString(R.string.device_network_unknown);
        String memAvail = getString(R.string.device_network_unknown);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // MemoryInfo gives total and available system memory in bytes, which formatSize turns
            // into readable text.
            am.getMemoryInfo(mi);
            memTotal = formatSize(mi.totalMem);
            memAvail = formatSize(mi.availMem);
        }

        // 存储空间（数据分区）
        String storageTotal = getString(R.string.device_network_unknown);
        String storageAvail = getString(R.string.device_network_unknown);
        try {
            // Measures the data partition. Total and free bytes are block size times block count,
            // computed in long so large volumes cannot overflow.
            StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize  = sf.getBlockSizeLong();
            long totalBlocks = sf.getBlockCountLong();
            long availBlocks = sf.getAvailableBlocksLong();
            storageTotal = formatSize(blockSize * totalBlocks);
            storageAvail = formatSize(blockSize * availBlocks);
        } catch (Exception ignored) {}

        // The IPv6 line has no label and is indented by ten spaces to sit under the IPv4 value.
        String info =
                getString(R.string.device_network_type, net) + "\n" +
                getString(R.string.device_ipv4, ip4) + "\n" +
                "          " + ip6 + "\n" +
                getString(R.string.device_manufacturer, Build.MANUFACTURER) + "\n" +
                getString(R.string.device_model, Build.MODEL) + "\n" +
                getString(R.string.device_cpu_abi, Build.CPU_ABI) + "\n" +
                getString(R.string.device_cpu_cores, Runtime.getRuntime().availableProcessors()) + "\n" +
                getString(R.string.device_screen, dm.widthPixels, dm.heightPixels) + "\n" +
                getString(R.string.device_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT) + "\n" +
                getString(R.string.device_memory, memTotal, memAvail) + "\n" +
                getString(R.string.device_storage, storageTotal, storageAvail);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_device_info_title))
                .setMessage(info)
                .setPositiveButton(getString(R.string.dialog_confirm), null)
                .show();
    }

    /** 将字节数格式化为可读字符串 */
    private String formatSize(long bytes) {
        // Thresholds are exact binary units. 1610612736 bytes gives "1.5 GB", 524288000 gives "500
        // MB", and 1500 gives "1 KB" because %.0f rounds 1.46 down.
        if (bytes >= 1024 * 1024 * 1024) return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024 * 1024)        return String.format("%.0f MB", bytes / (1024.0 * 1024));
        return String.format("%.0f KB", bytes / 1024.0);
    }

    /**
     * Shows the app name text with the build's version name filled into the about_content string.
     */
    private void showAboutDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_about_title))
                .setMessage(getString(R.string.about_content, BuildConfig.VERSION_NAME))
                .setPositiveButton(getString(R.string.dialog_confirm), null)
                .show();
    }

    // ==================== 遥控器按键处理 ====================

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles every remote key before normal view dispatch. Back is always consumed, digit
        // keys switch channels when no sidebar is open, volume keys pass through, and D-pad,
        // select, info and menu keys are routed by which sidebar is open.
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Back 键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first, non-repeated press arms the flag, so holding Back acts once on
            // release.
            if (action == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                mBackKeyPressed = true;
            }
            if (mBackKeyPressed) {
                if (action == KeyEvent.ACTION_UP) {
                    mBackKeyPressed = false;
                    hideErrorToast(); // 任意形式的 Back 退出，均先关闭 Toast

                    // Mobile 面板关闭优先
                    if (mobileChannelPanelVisible) {
                        hideMobileChannelPanel();
                    } else if (mobileSettingsPanelVisible) {
                        hideMobileSettingsPanel();

                    // TV 侧边栏关闭优先
                    } else if (settingsSidebarVisible) {
                        hideSettingsSidebar();
                    } else if (sidebarVisible) {
                        hideSidebar();

                    // 所有面板均已关闭，显示退出 Dialog
                    } else {
                        showExitDialog();
                    }
                }
                // Back events are consumed in every case, so the system never finishes the
                // activity on Back; leaving goes through the exit dialog.
                return true;
            }
            return true;
        }

        // From here on only key presses are handled. Releases of other keys go to the default
        // dispatch.
        if (action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        // 数字键：侧边栏均关闭时可切台
        if (!sidebarVisible && !settingsSidebarVisible
                && keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // Digits are taken only while both sidebars are hidden, so a number typed with a
            // sidebar open falls to the default dispatch below.
            hideErrorToast();
            handleNumberKey(keyCode - KeyEvent.KEYCODE_0);
            return true;
        }

        // 音量键由系统直接处理，不做拦截
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys reach the system before hideErrorToast runs, so changing volume leaves
            // an error toast on screen.
            return super.dispatchKeyEvent(event);
        }

        // 其他按键按下时关闭错误 Toast
        hideErrorToast();

        // Each case returns true so the default focus handling never moves focus on its own.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (settingsSidebarVisible) {
                    moveSettingsFocus(-1);
                } else if (sidebarVisible) {
                    if (focusOnGroup) moveGroupFocus(-1);
                    else moveChannelFocus(-1);
                } else {
                    // With no sidebar open, Up steps forward to the next channel in global order
                    // and Down steps back, and both play at once.
                    moveAndPlay(1);  // 频道+：按全局顺序下一个频道并直接播放
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (settingsSidebarVisible) {
                    moveSettingsFocus(1);
                } else if (sidebarVisible) {
                    if (focusOnGroup) moveGroupFocus(1);
                    else moveChannelFocus(1);
                } else {
                    moveAndPlay(-1); // 频道-：按全局顺序上一个频道并直接播放
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left moves focus from the channel list to the group list and keeps the group's
                // selection, and a second Left does nothing. With no sidebar open it selects the
                // previous source instead.
                if (sidebarVisible) {
                    if (!focusOnGroup) {
                        focusOnGroup = true;
                        groupAdapter.setSelected(currentGroupIndex);
                        groupAdapter.setFocused(currentGroupIndex);
                        channelAdapter.setFocused(-1);
                        scheduleSidebarHide();
                    }
                } else if (!settingsSidebarVisible) {
                    // The settings sidebar has no left or right action, so this branch runs only
                    // when both sidebars are hidden.
                    switchSource(-1);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (sidebarVisible) {
                    if (focusOnGroup) {
                        focusOnGroup = false;
                        // Right returns focus to the channel list, landing on the playing channel
                        // if it is in this group and otherwise on row 0.
                        int channelIdx = calcFocusPosition();
                        currentChannelIndex = channelIdx;
                        channelAdapter.setFocused(channelIdx);
                        rvChannels.scrollToPosition(channelIdx);
                        groupAdapter.setFocused(-1);
                        scheduleSidebarHide();
                    }
                } else if (!settingsSidebarVisible) {
                    switchSource(1);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (settingsSidebarVisible) {
                    // The focused settings row runs the same action as tapping it, and a row index
                    // of -1 means nothing is focused and nothing happens.
                    int si = settingAdapter.getFocusedIndex();
                    if (si >= 0) {
                        switch (si) {
                            case 0: hideSettingsSidebar(); showSourceDialog(); break;
                            case 1: toggleBootStartup(); break;
                            case 2: toggleResizeMode(); break;
                            case 3: hideSettingsSidebar(); checkUpdate(); break;
                            case 4: hideSettingsSidebar(); showDeviceInfoDialog(); break;
                            case 5: hideSettingsSidebar(); showAboutDialog(); break;
                        }
                    }
                } else if (sidebarVisible) {
                    if (focusOnGroup) {
                        // Select on a group re-applies it, which refreshes its list and resets
                        // currentChannelIndex to -1, while focus stays on the groups.
                        switchGroup(currentGroupIndex);
                    } else {
                        confirmChannel();
                    }
                } else {
                    // With no sidebar open, select opens the channel sidebar on the playing
                    // channel instead of pausing.
                    showSidebarOnChannel();
                }
                return true;

            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                // Info is ignored while a sidebar is open, and otherwise it shows the same card as
                // the mobile info button.
                if (!sidebarVisible && !settingsSidebarVisible) {
                    if (playingGlobalIndex >= 1 && playingGlobalIndex <= allChannels.size()) {
                        Channel ch = allChannels.get(playingGlobalIndex - 1);
                        if (ch.getUrlCount() > 1) {
                            showInfoCardWithSource(ch, ch.currentUrlIndex + 1, ch.getUrlCount());
                        } else {
                            showInfoCard(ch);
                        }
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SETTINGS:
                // Menu toggles the settings sidebar, and opening it closes the channel sidebar
                // first so only one is visible.
                if (settingsSidebarVisible) {
                    hideSettingsSidebar();
                } else {
                    if (sidebarVisible) hideSidebar();
                    showSettingsSidebar();
                }
                return true;
        }

        // Keys not handled above, such as media keys other than play, go to the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    // ==================== Settings Sidebar ====================

    private void showSettingsSidebar() {
        // Opens with the first item focused and starts the shared auto-hide countdown.
        settingsSidebarLayout.setVisibility(View.VISIBLE);
        settingsSidebarVisible = true;
        settingAdapter.setFocused(0); // 聚焦到第一项
        scheduleSidebarHide();
    }

    /**
     * Clears the focused row and cancels the shared countdown. Since that runnable hides both
     * sidebars, an open channel sidebar loses its countdown too.
     */
    private void hideSettingsSidebar() {
        settingsSidebarLayout.setVisibility(View.GONE);
        settingsSidebarVisible = false;
        settingAdapter.setFocused(-1);
        handler.removeCallbacks(sidebarHideRunnable);
    }

    /**
     * Wraps in both directions, so with 6 items focus at 0 and delta -1 moves to 5. A missing
     * focus counts as 0 before the step.
     */
    private void moveSettingsFocus(int delta) {
        int size = settingAdapter.getCount();
        if (size == 0) return;
        int cur = settingAdapter.getFocusedIndex();
        if (cur < 0) cur = 0;
        cur += delta;
        if (cur < 0) cur = size - 1;
        if (cur >= size) cur = 0;
        settingAdapter.setFocused(cur);
        scheduleSidebarHide();
    }

    // ==================== 左侧侧边栏 ====================

    private void showSidebarOnChannel() {
        // Opens the channel sidebar focused on the list, not the groups. It switches to the
        // playing channel's group if needed, highlights and scrolls to the playing row, then puts
        // focus there.
        focusOnGroup = false;
        sidebarLayout.setVisibility(View.VISIBLE);
        sidebarVisible = true;

        // 用 playingGlobalIndex 直接反查当前播放频道所属分组并恢复该分组
        int groupIdx = -1;
        if (playingGlobalIndex >= 1 && playingGlobalIndex <= allChannels.size()) {
            Channel playing = allChannels.get(playingGlobalIndex - 1);
            groupIdx = groups.indexOf(playing.group);
            if (groupIdx >= 0) {
                if (groupIdx != currentGroupIndex) {
                    currentGroupIndex = groupIdx;
                    List<Channel> channels = groupChannelMap.get(playing.group);
                    currentGroupChannels = channels != null ? channels : new ArrayList<>();
                    channelAdapter.updateChannels(currentGroupChannels);
                    groupAdapter.setSelected(groupIdx);
                }
                // The group list scrolls even when the group did not change, so a group scrolled
                // away earlier comes back into view.
                rvGroups.scrollToPosition(groupIdx);
            }
        }

        // 从 currentGroupChannels 查出当前播放频道的位置
        int playingPos = -1;
        for (int i = 0; i < currentGroupChannels.size(); i++) {
            if (currentGroupChannels.get(i).globalIndex == playingGlobalIndex) {
                playingPos = i;
                break;
            }
        }
        if (playingPos >= 0) {
            channelAdapter.setPlaying(playingPos);
            rvChannels.scrollToPosition(playingPos);
        }

        // 设置频道列表焦点
        int targetPos = calcFocusPosition();
        // The focused row is the playing channel, or row 0 when it is not in this group or nothing
        // is playing.
        currentChannelIndex = targetPos;
        channelAdapter.setFocused(targetPos);
        groupAdapter.setFocused(-1);
        scheduleSidebarHide();
    }

    /**
     * Moves the group highlight at once but defers the channel-list rebuild by 200 ms. Holding the
     * key therefore scrolls through groups without rebuilding the list at every step. Each group
     * remembers its last focused row.
     */
    private void moveGroupFocus(int delta) {
        // The countdown restarts before the throttle check, so even dropped presses keep the
        // sidebar open.
        scheduleSidebarHide();
        long now = SystemClock.uptimeMillis();
        if (now - lastKeyTime < KEY_THROTTLE_MS) return;
        lastKeyTime = now;

        int count = groups.size();
        if (count == 0) return;

        // 保存当前分组的聚焦位置
        if (currentGroupIndex >= 0 && currentGroupIndex < groups.size()) {
            // The row focused in the group being left is remembered by group name, and the value
            // may be -1 if nothing was focused.
            groupLastPosition.put(groups.get(currentGroupIndex), currentChannelIndex);
        }

        int newIndex = currentGroupIndex + delta;
        if (newIndex < 0) newIndex = count - 1;
        if (newIndex >= count) newIndex = 0;
        currentGroupIndex = newIndex;
        groupAdapter.setSelected(currentGroupIndex);
        groupAdapter.setFocused(currentGroupIndex);
        rvGroups.scrollToPosition(currentGroupIndex);

        // 延迟更新频道列表和焦点
        if (updateChannelsRunnable != null) handler.removeCallbacks(updateChannelsRunnable);
        final int targetGroupIndex = newIndex;
        // Reads targetGroupIndex from the closure, not currentGroupIndex, so it loads the group
        // this move chose even if the field has changed since.
        updateChannelsRunnable = () -> {
            String groupName = groups.get(targetGroupIndex);
            List<Channel> channels = groupChannelMap.get(groupName);
            currentGroupChannels = channels != null ? channels : new ArrayList<>();

            // 重置聚焦位置
            currentChannelIndex = -1;

            channelAdapter.updateChannels(currentGroupChannels);
            channelAdapter.setFocused(-1);

            // 恢复该分组上次的聚焦位置
            Integer lastPos = groupLastPosition.get(groupName);
            if (lastPos != null && lastPos >= 0 && lastPos < currentGroupChannels.size()) {
                currentChannelIndex = lastPos;
                channelAdapter.setFocused(lastPos);
                rvChannels.scrollToPosition(lastPos);
            } else {
                // 没有记忆则高亮播放中频道
                int playIdx = -1;
                for (int i = 0; i < currentGroupChannels.size(); i++) {
                    if (currentGroupChannels.get(i).globalIndex == playingGlobalIndex) { playIdx = i; break; }
                }
                if (playIdx >= 0) { channelAdapter.setPlaying(playIdx); rvChannels.scrollToPosition(playIdx); }
                else channelAdapter.setPlaying(-1);
            }
        };
        // Any earlier pending rebuild was removed above, so only the last group reached within 200
        // ms is loaded.
        handler.postDelayed(updateChannelsRunnable, 200);
    }

    /**
     * Moves focus within the current group with wraparound and the shared 150 ms throttle. After
     * switchGroup the index is -1, so +1 lands on row 0 and -1 gives -2, which wraps to the last
     * row.
     */
    private void moveChannelFocus(int delta) {
        scheduleSidebarHide();
        long now = SystemClock.uptimeMillis();
        if (now - lastKeyTime < KEY_THROTTLE_MS) return;
        lastKeyTime = now;

        int count = currentGroupChannels.size();
        if (count == 0) return;
        int newIndex = currentChannelIndex + delta;
        if (newIndex < 0) newIndex = count - 1;
        if (newIndex >= count) newIndex = 0;
        currentChannelIndex = newIndex;
        channelAdapter.setFocused(currentChannelIndex);
        rvChannels.scrollToPosition(currentChannelIndex);
    }

    /** 确认切换到当前聚焦的频道 */
    private void confirmChannel() {
        // Plays only when focus is on a valid row, so with an index of -1 or an empty group select
        // does nothing.
        if (currentChannelIndex >= 0 && currentChannelIndex < currentGroupChannels.size()) {
            playChannel(currentGroupChannels.get(currentChannelIndex));
            scheduleSidebarHide();
        }
    }

    /**
     * Hides the channel sidebar and clears focus in both lists, leaving the group and the playing
     * highlight unchanged for the next open.
     */
    private void hideSidebar() {
        sidebarLayout.setVisibility(View.GONE);
        sidebarVisible = false;
        focusOnGroup = false;
        channelAdapter.setFocused(-1);
        groupAdapter.setFocused(-1);
    }

    /**
     * Removes and reposts the one shared runnable, so both sidebars hide 5 s after the last call.
     */
    private void scheduleSidebarHide() {
        handler.removeCallbacks(sidebarHideRunnable);
        handler.postDelayed(sidebarHideRunnable, SIDEBAR_HIDE_DELAY);
    }

    /** 计算开启侧边栏时焦点应该在哪里 */
    private int calcFocusPosition() {
        // Returns the playing channel's row in currentGroupChannels, or 0 when it is absent or the
        // list is empty. Callers then bound-check before playing.
        int count = currentGroupChannels.size();
        if (count == 0) return 0;
        int idx = -1;
        for (int i = 0; i < count; i++) {
            if (currentGroupChannels.get(i).globalIndex == playingGlobalIndex) {
                idx = i; break;
            }
        }
        if (idx < 0) return 0;
        return idx;
    }

    // ==================== 数字键选台 ====================

    private void handleNumberKey(int digit) {
        // Each digit is appended and shown, and the commit runnable is rescheduled so the 1.5 s
        // wait counts from the last digit.
        numberBuffer.append(digit);
        tvNumberInput.setText(numberBuffer.toString());
        tvNumberInput.setVisibility(View.VISIBLE);
        if (numberRunnable != null) handler.removeCallbacks(numberRunnable);
        numberRunnable = () -> {
            // Leading zeros are dropped by the parse, so typing 0, 0, 7 jumps to channel 7.
            int num = Integer.parseInt(numberBuffer.toString());
            jumpToChannelNumber(num);
            numberBuffer.setLength(0);
            tvNumberInput.setVisibility(View.GONE);
        };
        handler.postDelayed(numberRunnable, NUMBER_INPUT_DELAY);
        // The third digit commits at once: the delayed post is removed and the same runnable runs
        // synchronously, so 1, 2, 3 jumps to 123 without waiting.
        if (numberBuffer.length() >= 3) {
            handler.removeCallbacks(numberRunnable);
            numberRunnable.run();
        }
    }

    /**
     * num is the 1-based globalIndex. Out-of-range numbers only show a toast, and a valid one
     * opens the channel's group, highlights it and plays it.
     */
    private void jumpToChannelNumber(int num) {
        if (num < 1 || num > allChannels.size()) {
            showToast(getString(R.string.toast_channel_not_exist, num));
            return;
        }
        Channel target = allChannels.get(num - 1);
        int groupIdx = groups.indexOf(target.group);
        // switchGroup resets currentChannelIndex, so it is set again right below once the
        // channel's row is found.
        if (groupIdx >= 0) switchGroup(groupIdx);
        int inGroupIdx = currentGroupChannels.indexOf(target);
        if (inGroupIdx >= 0) {
            currentChannelIndex = inGroupIdx;
            channelAdapter.setPlaying(inGroupIdx);
            rvChannels.scrollToPosition(inGroupIdx);
            playChannel(target);
        }
    }

    // ==================== 退出 Dialog ====================

    private void showExitDialog() {
        // ── 按屏幕尺寸自适应布局 ──────────────────────────
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Builds the exit confirmation in code. Its width and image height come from the screen
        // size, while its gaps and buttons are in dp.
        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;
        // On a 1920 by 1080 screen the dialog is 1152 px wide and the square image is 378 px on
        // each side.
        int dialogW   = (int)(screenW * 0.60f);   // 弹窗宽度：屏幕宽度的 60%
        int iconH     = (int)(screenH * 0.35f);   // 图片高度：屏幕高度的 35%
        float density = dm.density;
        int gap12     = (int)(density * 12f);
        int gap14     = (int)(density * 14f);
        int gap16     = (int)(density * 16f);
        int btnW      = (int)(density * 110f);
        int btnH      = (int)(density * 28f);
        int dotSize   = (int)(density * 6f);
        // ──────────────────────────────────────────────

        // ── 根布局 ────────────────────────────────────
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, gap16, 0, gap14);
        root.setBackgroundResource(R.drawable.rounded_exit_dialog);

        // 赞助图片（从内部存储文件读取，找不到时隐藏）
        ImageView ivDonate = new ImageView(this);
        ivDonate.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams ivDonateLp =
                new LinearLayout.LayoutParams(iconH, iconH);
        ivDonateLp.bottomMargin = gap12;
        ivDonate.setLayoutParams(ivDonateLp);
        // The image starts hidden and appears only if the background load below finds and decodes
        // the file.
        ivDonate.setVisibility(View.GONE);
        root.addView(ivDonate);

        // 后台线程加载本地赞助图片，避免在 UI 线程读磁盘
        new Thread(() -> {
            // The file is read and decoded off the UI thread, and only the show step is posted
            // back. A missing or undecodable file leaves the image hidden.
            try {
                File file = new File(getFilesDir(), DONATE_FILE);
                if (file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (bmp != null) {
                        runOnUiThread(() -> {
                            ivDonate.setImageBitmap(bmp);
                            ivDonate.setVisibility(View.VISIBLE);
                        });
                    }
                }
            } catch (Exception ignored) {}
        }).start();

        // 分隔线（图片下方、按钮上方）
        View divider = new View(this);
        divider.setBackgroundColor(0x18FFFFFF);
        LinearLayout.LayoutParams dividerLp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerLp.leftMargin   = gap16;
        dividerLp.rightMargin  = gap16;
        root.addView(divider, dividerLp);

        // 按钮行
        LinearLayout btnRow = new LinearLayout(this);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btnRowLp.topMargin = gap12;
        btnRow.setLayoutParams(btnRowLp);

        // 取消按钮（默认聚焦）
        FrameLayout btnCancel = buildExitBtn(getString(R.string.exit_cancel), btnW, btnH, dotSize);
        // 退出按钮
        FrameLayout btnExit   = buildExitBtn(getString(R.string.exit_confirm), btnW, btnH, dotSize);

        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(btnW, btnH);
        cancelLp.rightMargin = gap16;
        btnCancel.setLayoutParams(cancelLp);
        btnExit.setLayoutParams(new LinearLayout.LayoutParams(btnW, btnH));

        btnRow.addView(btnCancel);
        btnRow.addView(btnExit);
        root.addView(btnRow);

        // ── Dialog ──────────────────────────────────────
        Dialog dialog = new Dialog(this);
        // No title and a transparent window background, so the rounded root drawable is the
        // dialog's whole visible shape.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            // The window is given a transparent background, a fixed width, wrapped height and a 60
            // percent dim behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(dialogW, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setDimAmount(0.60f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // The same immersive flags as the pre-R branch of hideSystemUI are applied to the dialog's
        // own window, since a dialog window has its own decor view.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        // 获取两个按钮内的 dot 和文字引用
        ImageView dotCancel, dotExit;
        TextView  txtCancel, txtExit;
        // buildExitBtn 内 tag="dot" 和 tag="text"
        dotCancel = btnCancel.findViewWithTag("dot");
        dotExit   = btnExit.findViewWithTag("dot");
        txtCancel = btnCancel.findViewWithTag("text");
        txtExit   = btnExit.findViewWithTag("text");

        // A one-element array, because the key lambda must change which button is chosen and Java
        // lambdas can only capture effectively final locals.
        final boolean[] focusOnExit = {false}; // 默认聚焦取消
        // 初始焦点：取消
        setExitBtnFocused(dotCancel, true);
        setExitBtnFocused(dotExit, false);
        txtCancel.setTextColor(0xDDF0F0F0);
        txtExit.setTextColor(0x99F0F0F0);

        // One handler serves both buttons. Left or Right swaps the chosen button regardless of
        // which one has focus, and Enter acts on the chosen one, so this flag, not view focus,
        // decides the result.
        View.OnKeyListener keyHandler = (v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Releases of Left and Right are consumed as well, so they cannot move view focus
                // behind the dialog's back.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
                focusOnExit[0] = !focusOnExit[0];
                setExitBtnFocused(dotCancel, !focusOnExit[0]);
                setExitBtnFocused(dotExit,   focusOnExit[0]);
                txtCancel.setTextColor(focusOnExit[0] ? 0x99F0F0F0 : 0xDDF0F0F0);
                txtExit.setTextColor(  focusOnExit[0] ? 0xDDF0F0F0 : 0x99F0F0F0);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                // Enter acts on release only, after the press was consumed, so the release does
                // not reach the activity after the dialog closes.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (focusOnExit[0]) {
                        dialog.dismiss();
                        finish();
                    } else {
                        dialog.dismiss();
                    }
                }
                return true;
            }
            // Other keys fall through, so Back reaches the dialog's default handling and cancels
            // it, since it is cancelable.
            return false;
        };
        btnCancel.setOnKeyListener(keyHandler);
        btnExit.setOnKeyListener(keyHandler);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnExit.setOnClickListener(v -> { dialog.dismiss(); finish(); });

        // Focus starts on Cancel so the key listener receives the first D-pad event.
        btnCancel.requestFocus();
    }

    /** 构建退出 Dialog 按钮：选中时显示 dot，未选中 dot 隐藏 */
    private FrameLayout buildExitBtn(String label, int btnW, int btnH, int dotSize) {
        // Builds one pill button with a pulsing dot on the left and an invisible spacer of equal
        // size on the right, so the label stays centred whether or not the dot shows.
        FrameLayout btn = new FrameLayout(this);
        btn.setBackgroundResource(R.drawable.focused_border);
        btn.setFocusable(true);
        btn.setClickable(true);

        // 内部横排：dot(占位) + 文字 + dot(占位，保持文字居中)
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setGravity(Gravity.CENTER);
        btn.addView(inner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The same 14 dp gap sits on both sides of the label, keeping the layout symmetric.
        int gap14 = (int)(getResources().getDisplayMetrics().density * 14f);

        // 左边圆点（选中时显示，未选中隐藏但保留宽度）
        ImageView dotL = new ImageView(this);
        dotL.setImageResource(R.drawable.ic_selected_dot);
        dotL.setTag("dot");
        // INVISIBLE rather than GONE keeps the dot's width, so the label does not shift when
        // selection changes.
        dotL.setVisibility(View.INVISIBLE); // 未选中时占位
        LinearLayout.LayoutParams dotLLp = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotLLp.rightMargin = gap14;
        inner.addView(dotL, dotLLp);

        // 文字
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTag("text");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        tv.setTextColor(0x99F0F0F0);
        inner.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // 右边占位（和左边等宽，保持文字居中）
        View dotR = new View(this);
        // A plain spacer of the dot's size and margin mirrors the left dot, so label centring is
        // exact.
        LinearLayout.LayoutParams dotRLp = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotRLp.leftMargin = gap14;
        inner.addView(dotR, dotRLp);

        return btn;
    }

    /** 按钮选中/未选中切换：显示/隐藏 dot + 动画 */
    private void setExitBtnFocused(ImageView dotView, boolean focused) {
        // Shown means a dot that pulses from 0.6 to 1.4 times its size around its centre,
        // reversing every 700 ms without end. Hiding clears the animation and keeps the space.
        if (focused) {
            dotView.setVisibility(View.VISIBLE);
            ScaleAnimation anim = new ScaleAnimation(
                    0.6f, 1.4f, 0.6f, 1.4f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(700);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            dotView.startAnimation(anim);
        } else {
            // The animation is cleared before the view is hidden, so the dot stops pulsing and
            // stays invisible.
            dotView.clearAnimation();
            dotView.setVisibility(View.INVISIBLE); // 未选中时占位
        }
    }

    /**
     * 预置赞助图片到内部存储（后台线程，不阻塞 UI）。
     * 逻辑：
     *   1. 文件不存在 → 从 assets 复制（首次安装）
     *   2. 之后尝试从远程下载，比对 MD5，不同则覆盖（增量更新）
     *   3. 任意步骤失败 → 保留本地文件，不影响使用
     */
    private void preloadDonateImage() {
        // Runs entirely on a worker thread. It ensures a local copy exists, then replaces it with
        // the remote image only when the remote bytes hash differently, and any exception simply
        // ends the attempt.
        new Thread(() -> {
            try {
                File file = new File(getFilesDir(), DONATE_FILE);
                // The stored hash is only recorded here, when the file is first created from
                // assets, so later comparisons start from the bundled image.
                if (!file.exists()) {
                    // 首次安装：从 assets 复制
                    try (InputStream in = getAssets().open(DONATE_FILE);
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
                    }
                    // The copied file is read back to hash exactly the bytes now on disk.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try (FileInputStream fin = new FileInputStream(file)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = fin.read(buf)) != -1) baos.write(buf, 0, len);
                    }
                    settings.setDonateMd5(bytesMd5(baos.toByteArray()));
                    Log.i(TAG, "donate.png 已从 assets 复制到本地");
                }

                // 远程增量更新：MD5 不同才覆盖
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(8000, TimeUnit.MILLISECONDS)
                        .readTimeout(8000, TimeUnit.MILLISECONDS)
                        .build();
                // Same 8 s timeouts as the update check. An HTTP error or missing body returns
                // early and keeps the local image.
                Request req = new Request.Builder().url(DONATE_URL).get().build();
                byte[] data;
                try (Response resp = client.newCall(req).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) return;
                    data = resp.body().bytes();
                }
                String remoteMd5 = bytesMd5(data);
                // Equal hashes mean the local copy is current, so nothing is written.
                if (remoteMd5.equals(settings.getDonateMd5())) return;
                // The new bytes overwrite the file before the new hash is stored. If the write
                // fails, the old hash stays, so the next launch sees a difference and tries again.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                settings.setDonateMd5(remoteMd5);
                Log.i(TAG, "donate.png 已从远程更新");
            } catch (Exception ignored) {}
        }).start();
    }

    /** 计算字节数组 MD5 */
    private String bytesMd5(byte[] data) {
        // Hex-encodes the 16-byte digest into 32 lowercase characters, where "%02x" on a negative
        // byte such as (byte) 0xAB still gives "ab". If the digest is unavailable, the data length
        // is returned instead.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(data.length); // fallback 用数据长度
        }
    }

    // ==================== 时钟与状态 ====================

    private void startClock() {
        // The runnable updates both clocks, then posts itself again every 30 s, so the minute
        // shown can lag by up to 30 s. It stops only when onDestroy clears the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Calendar cal = Calendar.getInstance();
                // Always 24-hour with zero padding, so 9:05 PM shows as "21:05".
                String time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                tvClock.setText(time);

                // Mobile 时钟同步
                if (tvMobileClock != null) tvMobileClock.setText(time);

                handler.postDelayed(this, 30000);
            }
        });
    }

    /**
     * Posted to the UI thread. The two dot states also refresh the mobile bar using the name
     * already on the TV label, and any other text blanks the TV dot without touching the mobile
     * one.
     */
    private void setStatus(String statusKey) {
        runOnUiThread(() -> {
            switch (statusKey) {
                case STATUS_LIVE:
                    tvStatus.setText("●");
                    tvStatus.setTextColor(ContextCompat.getColor(this, R.color.status_playing));
                    // The mobile status reuses tvChannelName's text, which playChannel sets before
                    // any status change for that channel.
                    updateMobileStatus(tvChannelName.getText().toString(), STATUS_LIVE);
                    break;
                case STATUS_CONNECTING:
                case STATUS_BUFFERING:
                    tvStatus.setText("●");
                    tvStatus.setTextColor(ContextCompat.getColor(this, R.color.status_buffering));
                    updateMobileStatus(tvChannelName.getText().toString(), statusKey);
                    break;
                default:
                    tvStatus.setText("");
                    break;
            }
        });
    }

    /**
     * Posted so callers on background threads can use it, and it shows a short toast.
     */
    private void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onPause() {
        // Only pauses by clearing playWhenReady. The media source stays loaded, so onResume
        // continues the same stream.
        super.onPause();
        player.setPlayWhenReady(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // System bars are hidden again, the decor view takes focus back so dispatchKeyEvent keeps
        // receiving D-pad keys, and playback resumes.
        hideSystemUI();
        getWindow().getDecorView().requestFocus();
        player.setPlayWhenReady(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus after a dialog, for example, re-applies the hidden system bars.
        if (hasFocus) hideSystemUI();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemUI() {
        // From API 30 the insets controller hides both bar types and lets a swipe show them
        // briefly. Older versions use the immersive-sticky visibility flags for the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Turning off fitting to system windows lets the layout extend under the hidden bars.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars()
                              | WindowInsets.Type.navigationBars());
                // 滑动时系统栏临时显示，随后自动隐藏
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The player is released and any download receiver unregistered, then every posted
        // runnable is removed. This stops the clock, hide timers, number commit and pending
        // retries, whose callbacks would otherwise still run against this activity.
        super.onDestroy();
        if (player != null) player.release();
        if (downloadReceiver != null) { unregisterReceiver(downloadReceiver); downloadReceiver = null; }
        handler.removeCallbacksAndMessages(null);
    }
}
