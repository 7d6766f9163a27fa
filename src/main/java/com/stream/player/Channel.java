package com.stream.player;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 频道数据模型。
 * 每个频道包含多个 source（URL 列表 + 备用 UA/Headers）。
 */
public class Channel {

    /** 频道名称 */
    public String name;

    /** 频道分组 */
    public String group;

    /** URL 列表 */
    public List<String> urls;

    /** 备用 UA（null 表示未设置） */
    public String userAgent;

    /** 备用请求头 */
    public Map<String, String> headers;

    /** 当前使用的 URL 索引 */
    public int currentUrlIndex;

    /** 频道全局索引（用于显示编号） */
    public int globalIndex;

    public Channel(String name, String group, List<String> urls) {
        this.name = name;
        this.group = group;
        // The list is kept by reference, so later changes made by the caller show up here.
        this.urls = urls;
        this.currentUrlIndex = 0;
        this.globalIndex = 0;
        this.userAgent = null;
        // headers always starts non-null and empty, while userAgent stays null until set.
        this.headers = new HashMap<>();
    }

    /**
     * 获取当前 URL
     */
    public String getCurrentUrl() {
        if (urls == null || urls.isEmpty()) return null;
        // currentUrlIndex is not range-checked. Callers must keep it in [0, urls.size()), or get
        // throws.
        return urls.get(currentUrlIndex);
    }

    /**
     * 获取 URL 总数
     */
    public int getUrlCount() {
        return urls == null ? 0 : urls.size();
    }
}
