/*
 * Calls the NativePlayer plug-in's download, removeFile and play through the bridge, with a
 * loopback server playing the remote side. Downloads land in "cf-telechargements" under the cache
 * folder. The checks cover the status, size, path, a filtered header map and the rejection
 * messages for a missing URL, a network failure and an oversized body.
 */
package com.bellaren.cineflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerPluginTest {

    private Loopback server;
    private Page page;
    private File folder;

    @Before
    public void setUp() throws Exception {
        server = new Loopback();
        page = new Page();
        folder = new File(page.activity.getCacheDir(), "cf-telechargements");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JSObject download(String path) {
        // The X-Jeton header lets a server handler echo it back, which proves that custom headers
        // are sent and survive a redirect.
        return page.call("NativePlayer", "download", "{url: '" + server.url(path) + "', headers: {'X-Jeton': 'abc'}}");
    }

    @Test
    public void playWithoutUrlIsRejected() {
        assertEquals("Adresse du flux manquante", page.rejection("NativePlayer", "play", "{url: ''}"));
    }

    @Test
    public void downloadFollowsARelativeRedirectAndKeepsTheBody() throws Exception {
        // Relative Location "fin?x=1" resolves against /a/liste to /a/fin, where the second
        // context answers.
        server.on("/a/liste", ex -> {
            ex.getResponseHeaders().set("Location", "fin?x=1");
            Loopback.send(ex, 302, "");
        });
        server.on("/a/fin", ex -> {
            ex.getResponseHeaders().set("Server", "test");
            ex.getResponseHeaders().set("Retry-After", "5");
            ex.getResponseHeaders().set("X-Autre", "non");
            ex.getResponseHeaders().set("Content-Type", "text/plain");
            Loopback.send(ex, 200, ex.getRequestHeaders().getFirst("X-Jeton") + ":#EXTM3U");
        });
        JSObject r = download("/a/liste");
        assertEquals(200, r.getInt("status"));
        // 11 is the byte length of "abc:#EXTM3U", the echoed token plus the body.
        assertEquals(11, r.getInt("size"));
        File f = new File(r.getString("path"));
        assertEquals(folder.getCanonicalPath(), f.getParentFile().getCanonicalPath());
        assertEquals("abc:#EXTM3U", Files.readString(f.toPath()));
        org.json.JSONObject h = r.getJSONObject("headers");
        // Exactly three entries, with lower-case names: X-Autre and every other response header
        // are dropped, and only server, retry-after and content-type are kept.
        assertEquals(3, h.length());
        assertEquals("test", h.getString("server"));
        assertEquals("5", h.getString("retry-after"));
        assertEquals("text/plain", h.getString("content-type"));
    }

    @Test
    public void downloadKeepsTheErrorBodyWithItsStatus() throws Exception {
        // An error status still resolves, and its body is saved like any other.
        server.on("/absente", ex -> Loopback.send(ex, 404, "introuvable"));
        JSObject r = download("/absente");
        assertEquals(404, r.getInt("status"));
        assertEquals("introuvable", Files.readString(new File(r.getString("path")).toPath()));
    }

    @Test
    public void downloadRejectsAMissingUrlAndANetworkFailure() throws Exception {
        assertEquals("adresse", page.rejection("NativePlayer", "download", "{}"));
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Nothing listens on the freed port, so the call is rejected with "réseau".
        assertEquals("réseau", page.rejection("NativePlayer", "download", "{url: 'http://127.0.0.1:" + closed + "/l'}"));
    }

    @Test
    public void downloadOverTheCapIsRejectedAndRemoved() {
        server.on("/grosse", ex -> {
            // Length 0 makes the body chunked with no declared size; 401 blocks of 1 MiB are
            // streamed, so the cap is only hit while reading.
            ex.sendResponseHeaders(200, 0);
            byte[] block = new byte[1 << 20];
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i <= 400; i++) out.write(block);
            } catch (java.io.IOException closedByClient) {
                // the app stops reading at the cap
            }
        });
        assertEquals("big", page.rejection("NativePlayer", "download", "{url: '" + server.url("/grosse") + "'}"));
        // After rejection, the partial file must be gone and the folder left empty.
        assertArrayEquals(new String[0], folder.list());
    }

    @Test
    public void downloadSweepsFilesOlderThanAnHour() throws Exception {
        server.on("/l", ex -> Loopback.send(ex, 200, "x"));
        folder.mkdirs();
        File old = new File(folder, "vieille.txt");
        File recent = new File(folder, "recente.txt");
        Files.writeString(old.toPath(), "v");
        Files.writeString(recent.toPath(), "r");
        // 3700 s is past one hour and 3500 s is under it, so only the older file is swept when the
        // next download runs.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 3700_000L));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 3500_000L));
        download("/l");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void removeFileDeletesOnlyInsideTheDownloadFolder() throws Exception {
        server.on("/l", ex -> Loopback.send(ex, 200, "x"));
        File inside = new File(download("/l").getString("path"));
        // The outside folder's name starts with the download folder's name, so the test shows that
        // deletion is limited to the folder itself, not to any path sharing that prefix.
        File outside = new File(page.activity.getCacheDir(), "cf-telechargements-autre/l.txt");
        outside.getParentFile().mkdirs();
        Files.writeString(outside.toPath(), "garde");
        for (File f : List.of(inside, outside))
            page.call("NativePlayer", "removeFile", "{path: '" + f.getAbsolutePath() + "'}");
        assertFalse(inside.exists());
        assertTrue(outside.exists());
    }
}
