/*
 * Unit tests of ChannelParser on plain-text and M3U input. They cover how lines become Channel
 * objects with a group, source URLs, a user agent and extra HTTP headers, and which lines are
 * dropped.
 */
package com.stream.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ChannelParserTest {

    @Test
    public void txtGroupsSourcesBomAndJunk() {
        // In order: a BOM-prefixed CRLF line before any genre, a line with no comma, a URL
        // followed by " ;", an ftp URL, a second source for A, an rtsp source for an A in another
        // group, and a URL ending in a comma.
        String txt = "\uFEFFLoose,http://h/0.ts\r\n"
                + "News,#genre#\n"
                + "no comma here\n"
                + "A,http://h/a1.m3u8 ;\n"
                + "Bad,ftp://h/x\n"
                + "A,http://h/a2.m3u8\n"
                + "Movies,#genre#\n"
                + "A,rtsp://h/a3\n"
                + "B,http://h/b\n"
                + "B,http://h/b2,\n";
        List<Channel> channels = ChannelParser.parse(txt, "Default");

        // Four channels result: Loose, A in News, A in Movies, and B. The comma-less and ftp lines
        // are dropped, and a name repeated within one group adds a source instead of a new
        // channel.
        assertEquals(4, channels.size());
        assertEquals("Loose", channels.get(0).name);
        // Lines before the first #genre# line take the default group passed to parse.
        assertEquals("Default", channels.get(0).group);
        assertEquals("News", channels.get(1).group);
        assertEquals(Arrays.asList("http://h/a1.m3u8", "http://h/a2.m3u8"), channels.get(1).urls);
        assertEquals("Movies", channels.get(2).group);
        assertEquals(Arrays.asList("rtsp://h/a3"), channels.get(2).urls);
        assertEquals(Arrays.asList("http://h/b", "http://h/b2"), channels.get(3).urls);
        // Groups come back in order of first appearance, which puts the default group first here.
        assertEquals(Arrays.asList("Default", "News", "Movies"), ChannelParser.getGroups(channels));
        assertEquals(2, ChannelParser.filterByGroup(channels, "Movies").size());
    }

    @Test
    public void m3uAttributesHeadersAndLimits() {
        String longValue = new String(new char[250]).replace('\0', 'v');
        // The first entry sets a user agent, a referer and an origin. It also sets headers that
        // must not pass: host, connection, and a name with an underscore. Its origin value is 250
        // characters long.
        String m3u = "#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Sport\" http-user-agent=\"MyUA\" http-referer=\"https://r.example\""
                + " http-host=\"evil\" http-connection=\"close\" http-x_bad=\"1\" http-origin=\"" + longValue + "\",Live, HD\n"
                + "http://h/live.m3u8\n"
                + "#EXTINF:-1 group-title=\"Sport\",Live, HD\n"
                + "http://h/live2.m3u8\n"
                + "#EXTINF:-1 http-a=\"1\" http-b=\"2\" http-c=\"3\" http-d=\"4\" http-e=\"5\" http-f=\"6\",Six\n"
                + "#EXTVLCOPT:ignored\n"
                + "http://h/six\n"
                + "http://h/nameless\n";
        List<Channel> channels = ChannelParser.parse(m3u, "Default");

        // #EXTVLCOPT lines are skipped, and a URL with no EXTINF before it makes no channel, so
        // only two channels result.
        assertEquals(2, channels.size());
        Channel live = channels.get(0);
        // The name is the text after the last comma of the EXTINF line, so "Live, HD" gives HD.
        assertEquals("HD", live.name);
        assertEquals("Sport", live.group);
        assertEquals("MyUA", live.userAgent);
        // The second entry has the same name and group, so its URL joins live as a second source.
        assertEquals(Arrays.asList("http://h/live.m3u8", "http://h/live2.m3u8"), live.urls);
        Map<String, String> headers = live.headers;
        // Only referer and origin survive, and the user agent is kept as its own field rather than
        // as a header.
        assertEquals(2, headers.size());
        assertEquals("https://r.example", headers.get("referer"));
        // The 250-character origin is cut to 200.
        assertEquals(200, headers.get("origin").length());

        Channel six = channels.get(1);
        assertEquals("Default", six.group);
        assertNull(six.userAgent);
        // Of the six http- attributes, the first five are kept and f is dropped.
        assertEquals(5, six.headers.size());
        assertNull(six.headers.get("f"));
    }
}
