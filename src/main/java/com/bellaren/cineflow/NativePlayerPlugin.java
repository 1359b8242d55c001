/*
 * Bridges web calls to a native player screen and to a size-capped file downloader. play packs the
 * call options into Intent extras and starts CFPlayerActivity for a result, and playerResult turns
 * the returned extras into the JS reply. download works on its own thread: it follows redirects by
 * hand, streams the body into a temp file in a cache subfolder and resolves with status, path,
 * size and a few headers. removeFile deletes only files inside that subfolder. The static current
 * field, set in load, lets other code reach the loaded instance to push progress events.
 */
package com.bellaren.cineflow;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * Pont Capacitor vers le lecteur natif Android.
 */
@CapacitorPlugin(name = "NativePlayer")
public class NativePlayerPlugin extends Plugin {

    /** Instance chargée, pour pousser la progression (notifyListeners). */
    static NativePlayerPlugin current;

    @Override
    public void load() {
        // Each load overwrites this, so it always points at the most recently loaded instance.
        current = this;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", true);
        // Always reports true without checking the device.
        call.resolve(r);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("Adresse du flux manquante"); return; }

        Intent i = new Intent(getContext(), CFPlayerActivity.class);
        i.putExtra("url", url);
        i.putExtra("lang", call.getString("lang", "fr"));
        i.putExtra("title", call.getString("title", ""));
        i.putExtra("subtitle", call.getString("subtitle", ""));
        Double start = call.getDouble("start");
        // A missing start becomes 0.0, so the extra is always a double.
        i.putExtra("start", start == null ? 0.0 : start.doubleValue());
        // Boolean.TRUE.equals turns a null result into false instead of unboxing null.
        i.putExtra("live", Boolean.TRUE.equals(call.getBoolean("live", false)));
        i.putExtra("hasNext", Boolean.TRUE.equals(call.getBoolean("hasNext", false)));
        i.putExtra("ua", call.getString("userAgent", ""));

        // "playerResult" must match the name of the @ActivityCallback method below, which resolves
        // this saved call.
        startActivityForResult(call, i, "playerResult");
    }

    @ActivityCallback
    private void playerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent d = result.getData();
        JSObject r = new JSObject();
        // If no result Intent came back, every field falls back to 0.0 or false and error is left
        // out.
        r.put("position", d != null ? d.getDoubleExtra("position", 0.0) : 0.0);
        r.put("duration", d != null ? d.getDoubleExtra("duration", 0.0) : 0.0);
        r.put("ended", d != null && d.getBooleanExtra("ended", false));
        r.put("next", d != null && d.getBooleanExtra("next", false));
        if (d != null && d.getStringExtra("error") != null) r.put("error", d.getStringExtra("error"));
        call.resolve(r);
    }

    // ---- Téléchargement capé (400 Mo) via HttpURLConnection ----

    private File dlDir() {
        // Created on demand under the app cache dir; if it can't be created, createTempFile later
        // throws and the call is rejected as "réseau".
        File d = new File(getContext().getCacheDir(), "cf-telechargements");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("adresse"); return; }
        JSObject sent = call.getObject("headers", new JSObject());
        int cto = call.getInt("connectTimeout", 8000);
        int rto = call.getInt("readTimeout", 45000);

        // The call is resolved or rejected from this worker thread.
        new Thread(() -> {
            File tmp = null;
            HttpURLConnection conn = null;
            try {
                File dir = dlDir();
                File[] old = dir.listFiles();
                if (old != null) {
                    // Files older than one hour (3,600,000 ms) are purged before each download, so
                    // a path returned earlier can vanish later.
                    for (File f : old) if (System.currentTimeMillis() - f.lastModified() > 3600000L) f.delete();
                }
                URL cur = new URL(url);
                // Redirections suivies à la main (5 au plus), avec une
                // nouvelle HttpURLConnection à chaque saut.
                int hops = 0;
                while (true) {
                    conn = (HttpURLConnection) cur.openConnection();
                    conn.setConnectTimeout(cto);
                    conn.setReadTimeout(rto);
                    conn.setUseCaches(false);
                    conn.setInstanceFollowRedirects(false);
                    // The caller's headers are set again on every hop.
                    Iterator<String> ks = sent.keys();
                    while (ks.hasNext()) {
                        String k = ks.next();
                        String v = sent.optString(k, null);
                        if (v != null) conn.setRequestProperty(k, v);
                    }
                    int c = conn.getResponseCode();
                    String loc = conn.getHeaderField("Location");
                    if (c >= 300 && c < 400 && loc != null && hops < 5) {
                        cur = new URL(cur, loc);
                        conn.disconnect();
                        hops++;
                        continue;
                    }
                    break;
                }
                int code = conn.getResponseCode();
                tmp = File.createTempFile("liste", ".txt", dir);
                long total = 0;
                // For status 400 and up the error body is saved instead, so callers must check
                // status; a null error stream leaves an empty file with size 0.
                try (InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), 65536)) {
                    if (in != null) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            total += n;
                            // The cap is 419,430,400 bytes, checked after each write; crossing it
                            // throws "big", which the catch deletes the partial file for and
                            // reports as "big".
                            if (total > 400L * 1024 * 1024) throw new IOException("big");
                        }
                    }
                }
                JSObject r = new JSObject();
                r.put("status", code);
                r.put("path", tmp.getAbsolutePath());
                r.put("size", total);
                JSObject hh = new JSObject();
                // Only these three response headers are returned; absent ones are omitted.
                for (String h : new String[]{"server", "retry-after", "content-type"}) {
                    String v = conn.getHeaderField(h);
                    if (v != null) hh.put(h, v);
                }
                r.put("headers", hh);
                call.resolve(r);
            } catch (Exception e) {
                if (tmp != null) tmp.delete();
                // Any other failure, such as a timeout, bad URL or file error, is reported as
                // "réseau".
                call.reject("big".equals(e.getMessage()) ? "big" : "réseau");
            } finally {
                // Closes the last hop; earlier hops were disconnected inside the loop.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @PluginMethod
    public void removeFile(PluginCall call) {
        String p = call.getString("path", "");
        try {
            File f = new File(p);
            // Canonical paths resolve ".." and symlinks, so the prefix test against the folder
            // plus a separator admits only entries inside it, never the folder itself.
            String canon = f.getCanonicalPath();
            String root = dlDir().getCanonicalPath();
            if (canon.startsWith(root + File.separator)) f.delete();
        } catch (IOException ignored) { }
        // Resolves in every case, even if nothing was deleted or the path was empty.
        call.resolve();
    }

    /** Pousse la progression de lecture aux écouteurs « progress ». */
    void progress(double position, double duration) {
        // Reached through the static current by other code; sends position and duration to
        // "progress" listeners.
        JSObject d = new JSObject();
        d.put("position", position);
        d.put("duration", duration);
        notifyListeners("progress", d);
    }
}
