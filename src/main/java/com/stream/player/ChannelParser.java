/*
 * Turns playlist text into Channel objects, choosing M3U parsing when the trimmed text starts with
 * #EXTM3U or #EXTINF and the comma-separated TXT layout otherwise. Both parsers key channels by
 * group and name in a LinkedHashMap, so repeated entries become extra URLs of the first channel
 * and the result keeps first-appearance order. The M3U path also reads group-title,
 * http-user-agent and filtered http-* attributes into each channel; the TXT path only tracks the
 * current group from #genre# lines. getGroups and filterByGroup then work on the parsed list.
 */
package com.stream.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 频道列表解析器
 * 支持 .m3u / .m3u8 / .txt 格式
 */
public class ChannelParser {

    /**
     * Null or empty input gives a new empty list rather than null, which callers check with
     * isEmpty(); detection uses the trimmed text but the untrimmed text is passed on.
     */
    public static List<Channel> parse(String content, String defaultGroup) {
        if (content == null || content.isEmpty()) return new ArrayList<>();

        String trimmed = content.trim();
        if (trimmed.startsWith("#EXTM3U") || trimmed.startsWith("#EXTINF")) {
            return parseM3u(content, defaultGroup);
        } else {
            return parseTxt(content, defaultGroup);
        }
    }

    /**
     * 解析 M3U / M3U8 格式
     * <pre>
     * #EXTINF:-1 tvg-id="" group-title="央视" http-user-agent="Custom UA" http-referer="https://referer.example",频道名
     * http://stream.example/a.ts
     * </pre>
     * 支持的特殊属性：
     *   - http-user-agent  → 自定义 UA
     *   - http-referer     → 添加 Referer 请求头
     *   - http-origin      → 添加 Origin 请求头
     *   - http-x-forwarded-for → 添加 X-Forwarded-For 请求头
     *   - 以及其他 http-xxx 形式的自定义 HTTP 头（黑名单中的除外）
     */
    private static List<Channel> parseM3u(String content, String defaultGroup) {
        List<Channel> result = new ArrayList<>();
        Map<String, Channel> map = new LinkedHashMap<>();
        String[] lines = content.split("\\r?\\n");

        // Values from the latest #EXTINF line wait here until the next URL line consumes them;
        // other # lines in between leave them untouched, and a second #EXTINF before any URL
        // overwrites them.
        String pendingGroup = defaultGroup;
        String pendingName = null;
        String pendingUserAgent = null;
        Map<String, String> pendingHeaders = new HashMap<>();

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#EXTM3U")) continue;

            if (line.startsWith("#EXTINF")) {
                // 提取 group-title
                pendingGroup = extractAttr(line, "group-title", defaultGroup);
                // 提取 http-user-agent
                pendingUserAgent = extractAttr(line, "http-user-agent", null);
                // 提取 http-xxx 自定义头（包括 referer、origin、x-forwarded-for 等）
                pendingHeaders = extractHttpHeaders(line);
                // 提取频道名称（最后一个逗号后面）
                int comma = line.lastIndexOf(",");
                // The name is everything after the last comma, so `#EXTINF:-1
                // group-title="News",A, B` yields "B"; with no comma the name is null and the next
                // URL is dropped.
                pendingName = comma >= 0 ? line.substring(comma + 1).trim() : null;
                continue;
            }

            // 跳过其他 # 开头的注释行
            if (line.startsWith("#")) continue;

            // URL 行，需要有频道名才能收录
            String url = line;
            // Any non-# line counts as a URL here, with no scheme check; without a pending name it
            // is discarded and the UA and headers are cleared, while pendingGroup is kept.
            if (pendingName == null || pendingName.isEmpty()) {
                // 没有频道名的 URL 丢弃
                pendingUserAgent = null;
                pendingHeaders = new HashMap<>();
                continue;
            }

            // A repeated group and name pair adds a backup URL; the first entry's userAgent and
            // headers stay and the later line's are discarded.
            String key = pendingGroup + "::" + pendingName;
            if (map.containsKey(key)) {
                // 同名频道 → 添加到备用源列表
                map.get(key).urls.add(url);
            } else {
                List<String> urls = new ArrayList<>();
                urls.add(url);
                Channel ch = new Channel(pendingName, pendingGroup, urls);
                ch.userAgent = pendingUserAgent;  // 设置自定义 UA
                // A fresh map is created after each URL line, so every channel owns its own
                // headers map.
                ch.headers = pendingHeaders;      // 设置自定义 HTTP 头
                map.put(key, ch);
            }

            // 重置临时状态
            pendingName = null;
            pendingUserAgent = null;
            pendingHeaders = new HashMap<>();
        }

        result.addAll(map.values());
        return result;
    }
    
    /**
     * 提取 http-xxx 形式的自定义 HTTP 头
     * 支持：http-referer, http-origin, http-x-forwarded-for 等
     * 排除：http-user-agent（由专门字段处理）及黑名单中的请求头
     */
    // 请求头安全限制
    private static final int MAX_HEADERS = 5;
    /**
     * Limits for extractHttpHeaders: at most 5 headers per line, names up to 50 characters, values
     * cut to 200.
     */
    private static final int MAX_KEY_LEN = 50;
    private static final int MAX_VALUE_LEN = 200;

    // 不允许用 M3U 覆盖的请求头（防止替换 Host、打断连接等）
    private static final Set<String> HEADER_BLACKLIST = new HashSet<>(Arrays.asList(
        "host", "content-length", "transfer-encoding", "connection"
    ));

    private static Map<String, String> extractHttpHeaders(String line) {
        Map<String, String> headers = new HashMap<>();
        Matcher m = ATTR_PATTERN.matcher(line);
        while (m.find()) {
            String key = m.group(1);
            if (!key.toLowerCase().startsWith("http-")) continue;

            String headerName = key.substring(5); // 去掉 "http-" 前缀
            if (headerName.equalsIgnoreCase("user-agent")) continue;  // 排除
            if (headerName.isEmpty()) continue;

            // 长度校验
            if (headerName.length() > MAX_KEY_LEN) continue;

            // Header Name 合理性校验：只允许字母、数字、短横线
            if (!headerName.matches("[a-zA-Z0-9\\-]+")) continue;

            // 拦截危险请求头
            if (HEADER_BLACKLIST.contains(headerName.toLowerCase())) continue;

            // 数量限制，防止注入庞大的 headers Map
            if (headers.size() >= MAX_HEADERS) break;

            String headerValue = m.group(2).trim();

            // Value 长度限制
            if (headerValue.length() > MAX_VALUE_LEN) {
                // Overlong values are truncated, not rejected.
                headerValue = headerValue.substring(0, MAX_VALUE_LEN);
            }

            if (!headerValue.isEmpty()) {
                headers.put(headerName, headerValue);
            }
        }
        return headers;
    }

    // 取属性第一次出现的值，为空则返回默认值
    private static final Pattern ATTR_PATTERN =
            Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /**
     * ATTR_PATTERN matches name="value" pairs whose value contains no quote; names compare
     * case-insensitively and the first match wins, while a missing attribute or a blank value such
     * as group-title=" " returns def.
     */
    private static String extractAttr(String line, String attr, String def) {
        Matcher m = ATTR_PATTERN.matcher(line);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(attr)) {
                String val = m.group(2).trim();
                return val.isEmpty() ? def : val;
            }
        }
        return def;
    }

    /**
     * 解析 TXT 格式
     * <pre>
     * 分组,#genre#
     * 频道名,url
     * </pre>
     */
    private static List<Channel> parseTxt(String content, String defaultGroup) {
        List<Channel> result = new ArrayList<>();
        Map<String, Channel> map = new LinkedHashMap<>();
        // Channels listed before any #genre# line fall into defaultGroup.
        String currentGroup = defaultGroup;

        // 去除 BOM
        content = content.replace("\uFEFF", "");
        String[] lines = content.split("\\r?\\n");

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;

            int idx = line.replaceAll("[,;\\s]+$", "").lastIndexOf(",");
            if (idx < 0) continue;

            String name = line.substring(0, idx).trim();

            // URL 段：去掉结尾的逗号、分号和空白
            String urlPart = line.substring(idx + 1).trim();
            urlPart = urlPart.replaceAll("[,;\\s]+$", "");

            if (!isValidStreamUrl(urlPart)) {
                // 不是有效 URL 且以 # 开头，则把 name 当作分组标题
                if (urlPart.startsWith("#")) {
                    currentGroup = name;
                }
                continue;  // 不管是不是标题行，都跳过，不收录为频道
            }

            // Same key as the M3U path, so duplicates within a group become backup URLs of the
            // first channel.
            String key = currentGroup + "::" + name;
            if (map.containsKey(key)) {
                map.get(key).urls.add(urlPart);
            } else {
                List<String> urls = new ArrayList<>();
                urls.add(urlPart);
                map.put(key, new Channel(name, currentGroup, urls));
            }
        }

        result.addAll(map.values());
        return result;
    }

    /**
     * 判断是否是流媒体 URL
     */
    private static boolean isValidStreamUrl(String url) {
        // Only this fixed set of scheme prefixes counts, compared case-insensitively; only the TXT
        // parser applies it.
        if (url == null || url.isEmpty()) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("rtmp://")
                || lower.startsWith("rtsp://")
                || lower.startsWith("rtp://")
                || lower.startsWith("udp://")
                || lower.startsWith("p3p://");
    }

    /**
     * 获取所有分组名（有序）
     */
    public static List<String> getGroups(List<Channel> channels) {
        // LinkedHashSet drops repeats while keeping the order in which each group first appears.
        Set<String> seen = new LinkedHashSet<>();
        for (Channel ch : channels) {
            seen.add(ch.group);
        }
        return new ArrayList<>(seen);
    }

    /**
     * 按分组过滤频道
     */
    public static List<Channel> filterByGroup(List<Channel> channels, String group) {
        // Exact, case-sensitive match on the group; returns a new list in input order, empty when
        // nothing matches.
        List<Channel> result = new ArrayList<>();
        for (Channel ch : channels) {
            if (ch.group.equals(group)) result.add(ch);
        }
        return result;
    }
}
