/*
 * Runs a small NanoHTTPD web server whose form page lets a phone submit a stream URL to the
 * registered listener. Any GET, whatever its path, returns the form; a POST is decoded as form
 * data and its first non-blank url value goes to the listener before a confirmation page is
 * returned. All visible text comes from the Strings object given to the constructor, while the
 * listener is set separately; until one is set, every POST is answered with 400 and the errorEmpty
 * text.
 */
package com.stream.player;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 内置 HTTP 服务器，提供一个手机可访问的输入页面
 * 供手机输入直播源 URL
 *
 * 使用 NanoHTTPD 实现
 */
public class ConfigServer extends NanoHTTPD {

    private static final String TAG = "ConfigServer";

    /**
     * Runs on the thread NanoHTTPD uses for the request, not the Android main thread, and always
     * receives a trimmed, non-empty URL.
     */
    public interface OnUrlReceivedListener {
        void onUrlReceived(String url);
    }

    /**
     * Can be replaced at any time through the setter; null makes every submission fail with 400.
     */
    private OnUrlReceivedListener listener;

    // 界面文字由调用方注入，其余页面结构写死
    public static class Strings {
        /**
         * pageTitle through hint fill the form page, successTitle and successDesc fill the
         * confirmation page, and errorEmpty and errorServer are plain-text bodies for the 400 and
         * 500 responses.
         */
        public final String pageTitle;
        public final String subtitle;
        public final String label;
        public final String placeholder;
        public final String submit;
        public final String hint;
        public final String successTitle;
        public final String successDesc;
        public final String errorEmpty;
        public final String errorServer;

        /**
         * Takes the ten texts in field order and stores them unchanged.
         */
        public Strings(String pageTitle, String subtitle, String label,
                       String placeholder, String submit, String hint,
                       String successTitle, String successDesc,
                       String errorEmpty, String errorServer) {
            this.pageTitle    = pageTitle;
            this.subtitle     = subtitle;
            this.label        = label;
            this.placeholder  = placeholder;
            this.submit       = submit;
            this.hint         = hint;
            this.successTitle = successTitle;
            this.successDesc  = successDesc;
            this.errorEmpty   = errorEmpty;
            this.errorServer  = errorServer;
        }
    }

    private final Strings strings;

    /**
     * Nothing listens until NanoHTTPD's start() is called; port is the local port phones connect
     * to on this device's address.
     */
    public ConfigServer(int port, Strings strings) {
        super(port);
        this.strings = strings;
    }

    public void setOnUrlReceivedListener(OnUrlReceivedListener l) {
        this.listener = l;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The request path is ignored; only the HTTP method chooses the response.
        Method method = session.getMethod();

        if (Method.GET.equals(method)) {
            return newFixedLengthResponse(Response.Status.OK,
                    "text/html; charset=utf-8", buildHtml());

        } else if (Method.POST.equals(method)) {
            try {
                Map<String, String> files = new HashMap<>();
                // parseBody must run before getParameters so the form-encoded body is decoded into
                // the parameters; the files map receives any uploaded or undecoded body and is not
                // read afterwards.
                session.parseBody(files);
                Map<String, List<String>> params = session.getParameters();
                List<String> urlList = params.get("url");

                if (urlList != null && !urlList.isEmpty()) {
                    String url = urlList.get(0).trim();
                    // A missing or blank value, or no listener, falls through to the 400 response
                    // with errorEmpty.
                    if (!url.isEmpty() && listener != null) {
                        listener.onUrlReceived(url);
                        return newFixedLengthResponse(Response.Status.OK,
                                "text/html; charset=utf-8", buildSuccessHtml());
                    }
                }
                return newFixedLengthResponse(Response.Status.BAD_REQUEST,
                        "text/plain; charset=utf-8", strings.errorEmpty);

            } catch (IOException | ResponseException e) {
                // Body read or parse errors become a 500 carrying errorServer; the exception
                // message is only logged.
                Log.e(TAG, "POST 解析失败: " + e.getMessage());
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR,
                        "text/plain; charset=utf-8", strings.errorServer);
            }
        }

        // Methods other than GET and POST, such as PUT or HEAD, get a plain-text 404.
        return newFixedLengthResponse(Response.Status.NOT_FOUND,
                "text/plain", "Not Found");
    }

    // ── HTML 页面 ─────────────────────────────────────────────

    private String buildHtml() {
        // 界面文字（标签、占位符等）由 strings 传入
        return "<!DOCTYPE html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'>"
                + "<title>" + strings.pageTitle + "</title>"
                + "<style>"
                + "*{box-sizing:border-box;margin:0;padding:0}"
                + "body{background:#0E0E0E;color:#C0C0C0;font-family:-apple-system,sans-serif;"
                + "min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px}"
                + ".card{width:100%;max-width:480px;background:#1A1A1A;border-radius:12px;"
                + "border:0.5px solid #2a2a2a;padding:28px 24px}"
                + ".logo{font-size:18px;font-weight:500;color:#F0F0F0;margin-bottom:6px}"
                + ".sub{font-size:13px;color:#555;margin-bottom:24px}"
                + ".divider{height:0.5px;background:#242424;margin:20px 0}"
                + "label{display:block;font-size:12px;color:#888;margin-bottom:8px}"
                + "input[type=text]{display:block;width:100%;background:#111;"
                + "border:0.5px solid #333;border-radius:8px;padding:12px 14px;"
                + "font-size:14px;color:#C0C0C0;outline:none;-webkit-appearance:none}"
                + "input[type=text]:focus{border-color:#555}"
                + "input[type=text]::placeholder{color:#333}"
                + "button{display:block;width:100%;margin-top:16px;background:#242424;"
                + "border:0.5px solid #333;border-radius:8px;padding:13px;"
                + "font-size:14px;color:#C0C0C0;cursor:pointer;-webkit-appearance:none}"
                + "button:active{background:#2e2e2e}"
                + ".hint{font-size:11px;color:#444;line-height:1.6;margin-top:16px;text-align:center}"
                + "</style></head><body><div class='card'>"
                + "<div class='logo'>Stream Player</div>"
                + "<div class='sub'>" + strings.subtitle + "</div>"
                + "<div class='divider'></div>"
                + "<form method='POST' action='/'>"
                + "<label>" + strings.label + "</label>"
                + "<input type='text' name='url' placeholder='" + strings.placeholder + "'"
                + " autocorrect='off' autocapitalize='none' spellcheck='false'/>"
                + "<button type='submit'>" + strings.submit + "</button>"
                + "</form>"
                + "<div class='divider'></div>"
                + "<div class='hint'>" + strings.hint + "</div>"
                + "</div></body></html>";
    }

    /**
     * Returned only after the listener has been called; successTitle serves as both the tab title
     * and the heading, with successDesc below it.
     */
    private String buildSuccessHtml() {
        return "<!DOCTYPE html><html><head>"
                + "<meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1.0'>"
                + "<title>" + strings.successTitle + "</title>"
                + "<style>"
                + "*{box-sizing:border-box;margin:0;padding:0}"
                + "body{background:#0E0E0E;color:#C0C0C0;font-family:-apple-system,sans-serif;"
                + "min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px}"
                + ".card{width:100%;max-width:480px;background:#1A1A1A;border-radius:12px;"
                + "border:0.5px solid #1D9E75;padding:28px 24px;text-align:center}"
                + ".icon{font-size:36px;margin-bottom:16px;color:#1D9E75}"
                + ".title{font-size:16px;font-weight:500;color:#F0F0F0;margin-bottom:8px}"
                + ".sub{font-size:13px;color:#555;line-height:1.6}"
                + "</style></head><body><div class='card'>"
                + "<div class='icon'>&#10003;</div>"
                + "<div class='title'>" + strings.successTitle + "</div>"
                + "<div class='sub'>" + strings.successDesc + "</div>"
                + "</div></body></html>";
    }
}
