package com.stream.player;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * A local HTTP server for lists and streams: /list serves the list (SERVER in it becomes this
 * server's address), /good* ten seconds of silent PCM audio in WAV (plays with no decoder), /empty*
 * an empty body, /late* an empty body after a second, /flaky* an empty body the first time and the WAV after that, /hang* no answer at all (the player keeps buffering), /live a 405 to HEAD and a redirect to /good-final on GET; anything else is a 404.
 */
final class StreamServer extends Dispatcher {

    final MockWebServer server = new MockWebServer();
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private volatile String list = "";
    private volatile int flakyRequests;

    StreamServer() {
        server.setDispatcher(this);
    }

    /** Serves this list and stores its URL as the remote_url setting. */
    void serve(String list, SettingsManager settings) {
        this.list = list.replace("SERVER", server.url("").toString());
        settings.setRemoteUrl(server.url("/list").toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath();
        if (path.equals("/list")) return new MockResponse().setBody(list);
        if (path.startsWith("/good")) return new MockResponse().setBody(wav()).setHeader("Content-Type", "video/mp4");
        if (path.startsWith("/hang")) return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        if (path.startsWith("/flaky") && flakyRequests++ == 0) return new MockResponse().setBody("");
        if (path.startsWith("/flaky")) return new MockResponse().setBody(wav());
        if (path.startsWith("/empty")) return new MockResponse().setBody("");
        if (path.startsWith("/late")) return new MockResponse().setBody("").setHeadersDelay(1, TimeUnit.SECONDS);
        if (path.equals("/live") && request.getMethod().equals("HEAD")) return new MockResponse().setResponseCode(405);
        if (path.equals("/live")) return new MockResponse().setResponseCode(302).setHeader("Location", "/good-final");
        return new MockResponse().setResponseCode(404);
    }

    private static Buffer wav() {
        int dataSize = 8000 * 2 * 10;
        Buffer b = new Buffer().writeUtf8("RIFF").writeIntLe(36 + dataSize).writeUtf8("WAVEfmt ")
                .writeIntLe(16).writeShortLe(1).writeShortLe(1).writeIntLe(8000).writeIntLe(16000)
                .writeShortLe(2).writeShortLe(16).writeUtf8("data").writeIntLe(dataSize);
        return b.write(new byte[dataSize]);
    }

    /** Method and path of each stream request, the list left out. */
    List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest r : requests) if (!r.getPath().equals("/list")) paths.add(r.getMethod() + " " + r.getPath());
        return paths;
    }

    RecordedRequest last() {
        return requests.get(requests.size() - 1);
    }
}
