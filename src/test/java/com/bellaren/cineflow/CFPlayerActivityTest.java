/*
 * Drives the native player screen end to end under Robolectric. Each test makes the page call
 * NativePlayer.play against a loopback HTTP server and builds CFPlayerActivity from the intent
 * that call started. It then advances the main looper's clock through Page.await until the player
 * state, the visible texts or the server's request log match. Closing the screen hands its result
 * back to the main activity, so the pending play answer resolves and its fields can be checked.
 * Each play call replaces server-side answers, started and controller; busy is shared with the
 * server's handler threads.
 */
package com.bellaren.cineflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpHandler;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bellaren.cineflow")
public class CFPlayerActivityTest {

    /**
     * Both paths are served with test media in setUp; the user and pass segments are what the
     * waiting-room tests expect to find again in an account query.
     */
    private static final String FILM = "/movie/user/pass/1.mkv";
    private static final String OTHER = "/movie/user/pass/2.mkv";

    private Loopback server;
    private Page page;
    private CompletableFuture<JSObject> answer;
    private Intent started;
    private ActivityController<CFPlayerActivity> controller;
    /**
     * Volatile because the server's executor threads read it while the test thread clears it; it
     * starts true, so the episode in playUntilTheWaitingRoom is refused until a test sets it to
     * false.
     */
    private volatile boolean busy = true;

    @Before
    public void setUp() throws Exception {
        // Drops media3's cached decoder lookups, so the decoder list each test builds, including
        // the codec addOpusDecoder adds, is queried afresh.
        MediaCodecUtil.clearDecoderInfoCache();
        server = new Loopback();
        server.media(FILM, "film.mkv");
        server.media(OTHER, "other-tracks.mkv");
        page = new Page();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Options are spliced into the JavaScript-style object text, so they must be empty or begin
     * with a comma.
     */
    private void play(String path, String options) {
        playUrl(server.url(path), options);
    }

    private void playUrl(String url, String options) {
        // The call stays pending until the player closes; startedPlayer then takes the intent that
        // call launched, so play must have started an activity before the controller is built from
        // it. Calling play again in the same test replaces answer, started and controller.
        answer = page.send("NativePlayer", "play", "{url: '" + url + "'" + options + "}");
        started = page.startedPlayer();
        controller = Robolectric.buildActivity(CFPlayerActivity.class, started).setup();
    }

    private View root() {
        return controller.get().getWindow().getDecorView();
    }

    /**
     * Depth-first search that returns the first PlayerView found, or null; player() fails with a
     * NullPointerException when the screen has none.
     */
    private static PlayerView playerView(View v) {
        if (v instanceof PlayerView) return (PlayerView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                PlayerView p = playerView(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        return null;
    }

    private Player player() {
        return playerView(root()).getPlayer();
    }

    /**
     * Needs an exact match among visible views only, because Page.texts skips any subtree that is
     * not VISIBLE.
     */
    private boolean shown(String text) {
        return !Page.texts(root(), text::equals).isEmpty();
    }

    private String shownContaining(String part) {
        List<TextView> t = Page.texts(root(), s -> s.contains(part));
        return t.isEmpty() ? null : t.get(0).getText().toString();
    }

    /**
     * Clicks the first visible match and throws IndexOutOfBoundsException when nothing matches.
     */
    private void tap(String text) {
        Page.texts(root(), text::equals).get(0).performClick();
    }

    private void awaitReady() {
        Page.await(() -> player().getPlaybackState() == Player.STATE_READY);
    }

    /** Waits for the error box and returns its text. */
    private String awaitError(long stepMs, int maxSteps) {
        // The error box is recognised by its "Fermer" button; the text returned is the first
        // visible one containing "détail", or null when there is none.
        Page.await(() -> shown("Fermer"), stepMs, maxSteps);
        return shownContaining("détail");
    }

    private String awaitError() {
        // Default budget: 2000 steps of 50 ms, which is up to 100 s of looper time.
        return awaitError(50, 2000);
    }

    /** The answer of play once the player has closed and its result came back. */
    private JSObject result() throws Exception {
        // Result must come from a finishing activity; returnResult then delivers its code and
        // intent to the main activity, which settles answer.
        assertTrue(controller.get().isFinishing());
        page.returnResult(started, controller.get());
        Page.await(answer::isDone);
        return answer.get();
    }

    /**
     * Registers a fake decoder for 48 kHz six-channel Opus audio, so the player finds a decoder
     * for that format and the tests can see it listed and selected.
     */
    private void addOpusDecoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.opus.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/opus", 48000, 6)).build())
                .build());
    }

    /**
     * True when a selected text group's first format has the given language and the given forced
     * flag. For example, forced=false does not match a group whose format carries
     * SELECTION_FLAG_FORCED.
     */
    private boolean textSelected(String language, boolean forced) {
        for (Tracks.Group g : player().getCurrentTracks().getGroups())
            if (g.getType() == C.TRACK_TYPE_TEXT && g.isSelected()
                    && language.equals(g.getTrackFormat(0).language)
                    && forced == ((g.getTrackFormat(0).selectionFlags & C.SELECTION_FLAG_FORCED) != 0))
                return true;
        return false;
    }

    @Test
    public void playOpensThePlayerAndReturnsThePositionReachedOnClose() throws Exception {
        // The call passes no lang, live or hasNext, so the checks below confirm the intent
        // defaults "fr", false and false.
        play(FILM, ", title: 'Film', subtitle: 'Épisode 1', start: 1.2, userAgent: 'CF/1'");
        assertEquals(server.url(FILM), started.getStringExtra("url"));
        assertEquals("fr", started.getStringExtra("lang"));
        assertEquals(1.2, started.getDoubleExtra("start", 0), 0);
        assertFalse(started.getBooleanExtra("live", true));
        assertFalse(started.getBooleanExtra("hasNext", true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        assertTrue(shown("Film") && shown("Épisode 1"));
        awaitReady();
        // A start of 1.2 s must become a position of at least 1200 ms once ready.
        assertTrue(player().getCurrentPosition() >= 1200);
        // Every request must carry the requested user agent, since Loopback logs each one as "path
        // user-agent".
        assertTrue(server.requests.stream().allMatch(r -> r.endsWith(" CF/1")));
        controller.pause();
        assertFalse(player().getPlayWhenReady());
        // Position is read after pausing, so the value returned on close must equal it, converted
        // to seconds.
        double reached = player().getCurrentPosition() / 1000.0;
        tap("✕");
        JSObject r = result();
        assertEquals(reached, r.getDouble("position"), 0.001);
        assertEquals(2.008, r.getDouble("duration"), 0.001);
        assertFalse(r.getBoolean("ended") || r.getBoolean("next") || r.has("error"));
    }

    @Test
    public void resumeIsSkippedUnderASecondAndForLive() throws Exception {
        // 0.9 s is under one second, so the player is expected to ignore it and stay below 900 ms.
        play(FILM, ", start: 0.9");
        awaitReady();
        assertTrue(player().getCurrentPosition() < 900);
        controller.get().onBackPressed();
        assertTrue(result().getDouble("position") < 0.9);

        // Live mode must ignore both the 1.5 s start and the subtitle, and show an "EN DIRECT"
        // badge in the asserted colour instead.
        play(FILM, ", start: 1.5, live: true, subtitle: 'Chaîne'");
        assertFalse(shown("Chaîne"));
        assertEquals(0xFFF2D68A, Page.texts(root(), "EN DIRECT"::equals).get(0).getCurrentTextColor());
        awaitReady();
        assertTrue(player().getCurrentPosition() < 1500);
    }

    @Test
    public void fillButtonSwitchesBetweenWholePictureAndFilledScreen() {
        play(FILM, "");
        // Each tap toggles between zoom and fit, and swaps both the button label and the status
        // text.
        tap("Remplir");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(root()).getResizeMode());
        assertTrue(shown("Ajuster") && shown("Écran rempli"));
        tap("Ajuster");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView(root()).getResizeMode());
        assertTrue(shown("Remplir") && shown("Image entière"));
    }

    @Test
    public void panelListsPlayableTracksAndSelectsThem() {
        addOpusDecoder();
        play(FILM, "");
        Page.await(() -> textSelected("fr", false));
        tap("Audio et sous-titres");
        // Selected rows start with "✓" and two spaces, other rows with five spaces; the Opus track
        // is listed only because of addOpusDecoder.
        assertTrue(shown("✓  VO · Anglais") && shown("     VF · Français 5.1"));
        assertTrue(shown("     Désactivés") && shown("     Forcés · Français") && shown("✓  Français"));
        tap("     VF · Français 5.1");
        Page.await(() -> shown("✓  VF · Français 5.1"));
        tap("     Désactivés");
        Page.await(() -> shown("✓  Désactivés") && shown("     Français"));
        tap("✓  Fermer");
        assertFalse(shown("LANGUE"));
        tap("Audio et sous-titres");
        // With the panel open, back closes the panel and leaves the activity running.
        controller.get().onBackPressed();
        assertFalse(shown("LANGUE") || controller.get().isFinishing());
    }

    @Test
    public void foreignAudioTurnsOnSubtitlesInTheInterfaceLanguage() {
        addOpusDecoder();
        play(FILM, "");
        // The audio selected is not French while the interface is, so non-forced French subtitles
        // must come on and be announced.
        Page.await(() -> textSelected("fr", false));
        assertTrue(shown("Sous-titres : Français"));
    }

    @Test
    public void noAutomaticSubtitlesForAudioInTheInterfaceLanguageOrOnlyForcedOnes() {
        addOpusDecoder();
        // With an English interface, no non-forced English subtitles may be selected, even after
        // 300 ms of playback.
        play(OTHER, ", lang: 'en'");
        Page.await(() -> !player().getCurrentTracks().getGroups().isEmpty());
        Page.await(() -> player().getCurrentPosition() > 300);
        assertFalse(textSelected("en", false));

        // With the default French interface, English audio is selected and subtitles stay off
        // ("Désactivés"); the panel still lists the other subtitle tracks.
        play(OTHER, "");
        Page.await(() -> !player().getCurrentTracks().getGroups().isEmpty());
        tap("Audio et sous-titres");
        assertTrue(shown("✓  Anglais") && shown("     Anglais") && shown("     Français") && shown("     Sous-titres 3"));
        assertTrue(shown("✓  Désactivés"));
    }

    @Test
    public void nextEpisodeButtonClosesWithNext() throws Exception {
        play(FILM, ", hasNext: true");
        tap("Épisode suivant ▶");
        assertTrue(result().getBoolean("next"));
    }

    @Test
    public void endOfMediaClosesWithEndedAtFullDuration() throws Exception {
        play(FILM, "");
        // The 2 s test file plays from the start until the activity finishes by itself, so both
        // position and duration equal the file's 2.008 s.
        Page.await(controller.get()::isFinishing);
        JSObject r = result();
        assertTrue(r.getBoolean("ended"));
        assertEquals(2.008, r.getDouble("position"), 0.001);
        assertEquals(2.008, r.getDouble("duration"), 0.001);
    }

    @Test
    public void progressReachesThePageEveryTenSeconds() {
        List<JSObject> events = new CopyOnWriteArrayList<>();
        page.activity.getBridge().addListener("NativePlayer", "progress", events::add);
        play(FILM, ", start: 1.5");
        awaitReady();
        controller.pause();
        // No event may be sent at the start; the wait below allows 200 steps of 100 ms, which is
        // 20 s of clock, for the first one.
        assertTrue(events.isEmpty());
        Page.await(() -> !events.isEmpty(), 100, 200);
        // The paused position, converted to seconds, must be what the first event reports.
        assertEquals(player().getCurrentPosition() / 1000.0, events.get(0).optDouble("position"), 0.001);
        assertEquals(2.008, events.get(0).optDouble("duration"), 0.001);
    }

    @Test
    public void firstFailureRetriesWithoutUserAgentThenShowsTheErrorWithDetail() throws Exception {
        // A 403 on the first attempt must show a retry message, then the error box. The first
        // request carries the user agent and the last one does not.
        server.on("/refus.mkv", ex -> Loopback.send(ex, 403, ""));
        play("/refus.mkv", ", userAgent: 'CF/1'");
        Page.await(() -> shown("Nouvel essai…"), 50, 2000);
        String box = awaitError();
        assertTrue(box.startsWith("Accès refusé par le serveur de ton fournisseur") && box.endsWith("\n\n(détail : HTTP 403)"));
        assertTrue(server.requests.get(0).endsWith(" CF/1"));
        assertFalse(server.requests.get(server.requests.size() - 1).endsWith(" CF/1"));
        tap("Fermer");
        // The value returned on close is the short detail, without the message text.
        assertEquals("HTTP 403", result().getString("error"));
    }

    @Test
    public void errorMessageFollowsTheStatusOrTheErrorCode() throws Exception {
        server.on("/absent.mkv", ex -> Loopback.send(ex, 404, ""));
        server.on("/panne.mkv", ex -> Loopback.send(ex, 503, ""));
        server.on("/texte.mkv", ex -> Loopback.send(ex, 200, "ceci n'est pas un film"));
        int closed;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        play("/absent.mkv", ", userAgent: 'CF/1'");
        assertTrue(awaitError().startsWith("Ce fichier n’existe plus"));
        // After a 404, every request keeps the user agent; unlike the 403 case, no request without
        // it is made.
        assertTrue(server.requests.stream().allMatch(r -> r.endsWith(" CF/1")));
        play("/panne.mkv", "");
        assertTrue(awaitError().startsWith("Le serveur de ton fournisseur a un problème"));
        play("/texte.mkv", "");
        // A 200 answer with a text body makes the container parser fail, and the detail names the
        // media3 error code.
        assertTrue(awaitError().matches("(?s)Ce fichier n’a pas pu être lu.*\\(détail : ERROR_CODE_PARSING_CONTAINER_\\w+\\)"));
        playUrl("http://127.0.0.1:" + closed + "/film.mkv", "");
        assertTrue(awaitError().matches("(?s)Le serveur de ton fournisseur ne répond pas.*\\(détail : ERROR_CODE_IO_NETWORK_CONNECTION_FAILED\\)"));
        controller.get().onBackPressed();
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", result().getString("error"));
    }

    /** Plays an episode that is refused as busy, with a full account, until busy is cleared. */
    private void playUntilTheWaitingRoom() throws Exception {
        HttpHandler film = Loopback.file("film.mkv");
        // Refuses with status 458 while busy is set, then serves the film, so the same URL
        // succeeds once a test clears busy.
        server.on("/series/user/pass/3.mkv", ex -> {
            if (busy) Loopback.send(ex, 458, "");
            else film.handle(ex);
        });
        // The account endpoint reports one active connection out of one while busy, and none once
        // busy is cleared.
        server.on("/player_api.php", ex -> Loopback.send(ex, 200,
                "{\"user_info\": {\"active_cons\": \"" + (busy ? 1 : 0) + "\", \"max_connections\": 1}}"));
        play("/series/user/pass/3.mkv", "");
        // Waits up to 200 steps of 50 ms for the waiting-room message.
        Page.await(() -> shownContaining("Ton abonnement limite le nombre d’écrans") != null, 50, 200);
    }

    @Test
    public void busyLineRetriesTwiceThenWaitsForAFreeScreen() throws Exception {
        playUntilTheWaitingRoom();
        // Three requests means the first attempt plus two retries before the waiting room opens.
        assertEquals(3, server.requests.size());
        Page.await(() -> shownContaining("1 écran actif sur 1.") != null, 50, 200);
        assertTrue(shownContaining("Ton abonnement n’autorise qu’un écran à la fois") != null);
        // The fourth request is the account query; its username and password come from the user
        // and pass segments of the episode path.
        assertTrue(server.requests.get(3).startsWith("/player_api.php?username=user&password=pass "));
        // The waiting time is followed by a non-breaking space before "s", and a ProgressBar sits
        // as the first child beside it.
        assertTrue(shownContaining("(attente : ").contains("\u00a0s)"));
        TextView waitText = Page.texts(root(), s -> s.contains("(attente")).get(0);
        assertTrue(((ViewGroup) waitText.getParent()).getChildAt(0) instanceof ProgressBar);
        busy = false;
        // the next poll, within 4 s, sees the screen free and relaunches at once
        Page.await(() -> player().getPlaybackState() == Player.STATE_READY, 50, 120);
        assertTrue(shownContaining("(attente") == null);
    }

    @Test
    public void aScreenFreedWhileTheAppIsAwayPlaysOnlyOnceTheUserIsBack() throws Exception {
        playUntilTheWaitingRoom();
        Page.await(() -> shownContaining("1 écran actif sur 1.") != null, 50, 200);
        // While paused, a freed screen must reach READY without playing; resuming must start
        // playback.
        controller.pause();
        busy = false;
        Page.await(() -> player().getPlaybackState() == Player.STATE_READY, 50, 120);
        assertFalse(player().getPlayWhenReady());
        controller.resume();
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void waitingRoomWithoutAccountRelaunchesEvery15sAndGivesUpAfterTenMinutes() throws Exception {
        // Without a user and pass in the path, no account query is made, so every logged request
        // is for /occupe.mkv.
        server.on("/occupe.mkv", ex -> Loopback.send(ex, 458, ""));
        play("/occupe.mkv", "");
        Page.await(() -> shownContaining("Ton abonnement limite le nombre d’écrans") != null, 50, 200);
        assertEquals(3, server.requests.size());
        long open = SystemClock.uptimeMillis();
        Page.await(() -> server.requests.size() == 4, 100, 200);
        // The fourth request has to wait at least 14 s of clock, which fits the 15 s relaunch
        // interval after the waiting room opened.
        assertTrue(SystemClock.uptimeMillis() - open >= 14000);
        // Waits up to 700 steps of 1 s, enough to cover the ten minutes before the screen gives up
        // and shows the error.
        assertTrue(awaitError(1000, 700).startsWith("Ton fournisseur garde encore l’écran précédent occupé"));
        assertTrue(shownContaining("(détail : HTTP 458)") != null);
        assertTrue(server.requests.stream().allMatch(r -> r.startsWith("/occupe.mkv")));
        tap("Fermer");
        assertEquals("HTTP 458", result().getString("error"));
    }

    @Test
    public void interfaceLanguageTranslatesTheScreen() {
        play(FILM, ", lang: 'en'");
        assertTrue(shown("Audio and subtitles") && shown("Fill"));
        tap("Fill");
        assertTrue(shown("Fit") && shown("Fill screen"));
        // An unknown language code falls back to the French texts.
        play(FILM, ", lang: 'xx'");
        assertTrue(shown("Audio et sous-titres") && shown("Remplir"));
    }
}
