/*
 * Plays one stream URL from the launching Intent full screen in landscape with Media3 ExoPlayer.
 * It draws its own top bar, audio and subtitle panel, short flash message, waiting room and error
 * box over the PlayerView, then returns position, duration, ended, next and error extras to the
 * caller. Player errors go through onError, which retries once without the User-Agent, sends
 * busy-line HTTP codes to the waiting room, or shows a localized error box. The waiting room polls
 * an account endpoint built from the stream URL on a background executor and restarts the player
 * on the main handler once a screen seems free.
 */
package com.bellaren.cineflow;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * All fields are read and written on the main thread through player callbacks, click listeners and
 * handler runnables; the io executor only runs the static fetchAccount and posts its result back
 * through handler.
 */
public class CFPlayerActivity extends Activity {

    /* === Langue de l'interface ======================================== */
    private static String LANG = "fr";
    /**
     * LANG is static, set from the Intent in onCreate and read by every translation helper; isFr
     * is true only when it is exactly "fr".
     */
    private static boolean isFr() { return "fr".equals(LANG); }

    /* === Textes ======================================================= */
    /* Une table unique « français → autres langues ». La clé est le texte
       français employé dans le code : s'il n'y figure pas, il reste tel
       quel, donc une chaîne oubliée redevient française au lieu de
       disparaître. */
    private static final HashMap<String, String[]> TXT = new HashMap<String, String[]>();
    static {
        // en, es, de, it, pt
        TXT.put("Adresse du flux manquante",     new String[]{"Stream address missing", "Falta la dirección del flujo", "Stream-Adresse fehlt", "Indirizzo del flusso mancante", "Endereço do fluxo em falta"});
        TXT.put("Écran indisponible",            new String[]{"Screen unavailable", "Pantalla no disponible", "Bildschirm nicht verfügbar", "Schermo non disponibile", "Ecrã indisponível"});
        TXT.put("Fermer le lecteur",             new String[]{"Close the player", "Cerrar el reproductor", "Player schließen", "Chiudi il lettore", "Fechar o leitor"});
        TXT.put("Fermer",                        new String[]{"Close", "Cerrar", "Schließen", "Chiudi", "Fechar"});
        TXT.put("✓  Fermer",                  new String[]{"✓  Close", "✓  Cerrar", "✓  Schließen", "✓  Chiudi", "✓  Fechar"});
        TXT.put("EN DIRECT",                     new String[]{"LIVE", "EN DIRECTO", "LIVE", "IN DIRETTA", "EM DIRETO"});
        TXT.put("Lecture ou pause",              new String[]{"Play or pause", "Reproducir o pausar", "Wiedergabe oder Pause", "Riproduci o pausa", "Reproduzir ou pausa"});
        TXT.put("Lecture / pause",               new String[]{"Play / pause", "Reproducir / pausa", "Wiedergabe / Pause", "Riproduci / pausa", "Reproduzir / pausa"});
        TXT.put("Pause",                         new String[]{"Pause", "Pausa", "Pause", "Pausa", "Pausa"});
        TXT.put("Reculer de 10 secondes",        new String[]{"Back 10 seconds", "Retroceder 10 segundos", "10 Sekunden zurück", "Indietro di 10 secondi", "Recuar 10 segundos"});
        TXT.put("Avancer de 10 secondes",        new String[]{"Forward 10 seconds", "Avanzar 10 segundos", "10 Sekunden vor", "Avanti di 10 secondi", "Avançar 10 segundos"});
        TXT.put("Reculer de 10 s",               new String[]{"Back 10 s", "Retroceder 10 s", "10 s zurück", "Indietro di 10 s", "Recuar 10 s"});
        TXT.put("Avancer de 10 s",               new String[]{"Forward 10 s", "Avanzar 10 s", "10 s vor", "Avanti di 10 s", "Avançar 10 s"});
        TXT.put("Remplir / ajuster",          new String[]{"Fill / fit", "Llenar / ajustar", "Füllen / anpassen", "Riempi / adatta", "Preencher / ajustar"});
        TXT.put("Remplir",                    new String[]{"Fill", "Llenar", "Füllen", "Riempi", "Preencher"});
        TXT.put("Ajuster",                    new String[]{"Fit", "Ajustar", "Anpassen", "Adatta", "Ajustar"});
        TXT.put("Audio et sous-titres",          new String[]{"Audio and subtitles", "Audio y subtítulos", "Audio und Untertitel", "Audio e sottotitoli", "Áudio e legendas"});
        TXT.put("Épisode suivant",            new String[]{"Next episode", "Siguiente episodio", "Nächste Folge", "Episodio successivo", "Episódio seguinte"});
        TXT.put("Épisode suivant ▶",       new String[]{"Next episode ▶", "Siguiente episodio ▶", "Nächste Folge ▶", "Episodio successivo ▶", "Episódio seguinte ▶"});
        TXT.put("Écran rempli",               new String[]{"Fill screen", "Pantalla completa", "Bildschirm gefüllt", "Schermo riempito", "Ecrã preenchido"});
        TXT.put("Image entière",            new String[]{"Whole picture", "Imagen completa", "Ganzes Bild", "Immagine intera", "Imagem inteira"});
        TXT.put("LANGUE",                     new String[]{"LANGUAGE", "IDIOMA", "SPRACHE", "LINGUA", "IDIOMA"});
        TXT.put("SOUS-TITRES",             new String[]{"SUBTITLES", "SUBTÍTULOS", "UNTERTITEL", "SOTTOTITOLI", "LEGENDAS"});
        TXT.put("Langue",                     new String[]{"Language", "Idioma", "Sprache", "Lingua", "Idioma"});
        TXT.put("Sous-titres",             new String[]{"Subtitles", "Subtítulos", "Untertitel", "Sottotitoli", "Legendas"});
        TXT.put("Piste",                      new String[]{"Track", "Pista", "Spur", "Traccia", "Faixa"});
        TXT.put("Piste unique",            new String[]{"Single track", "Pista única", "Einzige Spur", "Traccia unica", "Faixa única"});
        TXT.put("Désactivés",                  new String[]{"Off", "Desactivados", "Aus", "Disattivati", "Desativadas"});
        TXT.put("Sous-titres désactivés", new String[]{"Subtitles off", "Subtítulos desactivados", "Untertitel aus", "Sottotitoli disattivati", "Legendas desativadas"});
        TXT.put("Aucun sous-titre dans ce fichier", new String[]{"No subtitles in this file", "No hay subtítulos en este archivo", "Keine Untertitel in dieser Datei", "Nessun sottotitolo in questo file", "Sem legendas neste ficheiro"});
        TXT.put("Langue non précisée",         new String[]{"Language not specified", "Idioma no indicado", "Sprache nicht angegeben", "Lingua non indicata", "Idioma não indicado"});
        TXT.put("forcés",                           new String[]{"forced", "forzados", "erzwungen", "forzati", "forçadas"});
        TXT.put("canadien",                         new String[]{"Canadian", "canadiense", "kanadisch", "canadese", "canadiano"});
        TXT.put("commentaire",                      new String[]{"commentary", "comentario", "Kommentar", "commento", "comentário"});
        TXT.put("Nouvel essai…",              new String[]{"Trying again…", "Reintentando…", "Neuer Versuch…", "Nuovo tentativo…", "Nova tentativa…"});
        TXT.put("détail",                          new String[]{"details", "detalle", "Details", "dettaglio", "detalhe"});

        // Messages affichés par le lecteur
        TXT.put("Le lecteur n’a pas pu démarrer. Réessaie dans un instant.", new String[]{"The player couldn’t start. Try again in a moment.", "El reproductor no pudo iniciarse. Vuelve a intentarlo en un momento.", "Der Player konnte nicht starten. Versuche es gleich noch einmal.", "Il lettore non è riuscito ad avviarsi. Riprova tra un attimo.", "O leitor não conseguiu arrancar. Tenta novamente daqui a pouco."});
        TXT.put("La lecture s’est interrompue : le serveur ne répond plus. Réessaie dans un instant.", new String[]{"Playback stopped: the server is no longer responding. Try again in a moment.", "La reproducción se ha interrumpido: el servidor ya no responde. Vuelve a intentarlo en un momento.", "Die Wiedergabe wurde unterbrochen: Der Server antwortet nicht mehr. Versuche es gleich noch einmal.", "La riproduzione si è interrotta: il server non risponde più. Riprova tra un attimo.", "A reprodução foi interrompida: o servidor deixou de responder. Tenta novamente daqui a pouco."});
        TXT.put("Accès refusé par le serveur de ton fournisseur : abonnement expiré, ou trop d’écrans connectés en même temps.", new String[]{"Access denied by your provider’s server: subscription expired, or too many screens connected at once.", "Acceso denegado por el servidor de tu proveedor: suscripción caducada o demasiadas pantallas conectadas a la vez.", "Zugriff vom Server deines Anbieters verweigert: Abo abgelaufen oder zu viele Bildschirme gleichzeitig verbunden.", "Accesso negato dal server del tuo fornitore: abbonamento scaduto o troppi schermi collegati contemporaneamente.", "Acesso recusado pelo servidor do teu fornecedor: subscrição expirada ou demasiados ecrãs ligados ao mesmo tempo."});
        TXT.put("Ce fichier n’existe plus sur le serveur de ton fournisseur.", new String[]{"This file no longer exists on your provider’s server.", "Este archivo ya no existe en el servidor de tu proveedor.", "Diese Datei existiert auf dem Server deines Anbieters nicht mehr.", "Questo file non esiste più sul server del tuo fornitore.", "Este ficheiro já não existe no servidor do teu fornecedor."});
        TXT.put("Le serveur de ton fournisseur a un problème en ce moment. Réessaie plus tard.", new String[]{"Your provider’s server has a problem right now. Try again later.", "El servidor de tu proveedor tiene un problema en este momento. Vuelve a intentarlo más tarde.", "Der Server deines Anbieters hat gerade ein Problem. Versuche es später noch einmal.", "Il server del tuo fornitore ha un problema in questo momento. Riprova più tardi.", "O servidor do teu fornecedor tem um problema neste momento. Tenta novamente mais tarde."});
        TXT.put("Le serveur de ton fournisseur ne répond pas. Vérifie ta connexion, puis réessaie.", new String[]{"Your provider’s server isn’t responding. Check your connection, then try again.", "El servidor de tu proveedor no responde. Comprueba tu conexión y vuelve a intentarlo.", "Der Server deines Anbieters antwortet nicht. Prüfe deine Verbindung und versuche es erneut.", "Il server del tuo fornitore non risponde. Controlla la connessione, poi riprova.", "O servidor do teu fornecedor não responde. Verifica a tua ligação e tenta novamente."});
        TXT.put("Le serveur de ton fournisseur a refusé la lecture.", new String[]{"Your provider’s server refused playback.", "El servidor de tu proveedor ha rechazado la reproducción.", "Der Server deines Anbieters hat die Wiedergabe abgelehnt.", "Il server del tuo fornitore ha rifiutato la riproduzione.", "O servidor do teu fornecedor recusou a reprodução."});
        TXT.put("Ton abonnement n’autorise qu’un écran à la fois", new String[]{"Your subscription only allows one screen at a time", "Tu suscripción solo permite una pantalla a la vez", "Dein Abo erlaubt nur einen Bildschirm gleichzeitig", "Il tuo abbonamento consente un solo schermo alla volta", "A tua subscrição só permite um ecrã de cada vez"});
        TXT.put("Ton abonnement autorise %d écrans à la fois", new String[]{"Your subscription allows %d screens at a time", "Tu suscripción permite %d pantallas a la vez", "Dein Abo erlaubt %d Bildschirme gleichzeitig", "Il tuo abbonamento consente %d schermi alla volta", "A tua subscrição permite %d ecrãs ao mesmo tempo"});
        TXT.put("Ton abonnement limite le nombre d’écrans", new String[]{"Your subscription limits the number of screens", "Tu suscripción limita el número de pantallas", "Dein Abo begrenzt die Anzahl der Bildschirme", "Il tuo abbonamento limita il numero di schermi", "A tua subscrição limita o número de ecrãs"});
        TXT.put(", et ton fournisseur garde parfois l’écran précédent occupé quelques minutes après sa fermeture.", new String[]{", and your provider sometimes keeps the previous screen busy for a few minutes after it’s closed.", ", y tu proveedor a veces mantiene ocupada la pantalla anterior unos minutos después de cerrarla.", ", und dein Anbieter hält den vorherigen Bildschirm nach dem Schließen manchmal noch ein paar Minuten belegt.", ", e il tuo fornitore a volte tiene occupato lo schermo precedente per qualche minuto dopo la chiusura.", ", e o teu fornecedor às vezes mantém o ecrã anterior ocupado alguns minutos depois de fechado."});
        TXT.put("Ton compte indique en ce moment %d écran actif sur %d.", new String[]{"Your account currently shows %d active screen out of %d.", "Tu cuenta indica ahora mismo %d pantalla activa de %d.", "Dein Konto zeigt gerade %d aktiven Bildschirm von %d.", "Il tuo account indica al momento %d schermo attivo su %d.", "A tua conta indica neste momento %d ecrã ativo de %d."});
        TXT.put("Ton compte indique en ce moment %d écrans actifs sur %d.", new String[]{"Your account currently shows %d active screens out of %d.", "Tu cuenta indica ahora mismo %d pantallas activas de %d.", "Dein Konto zeigt gerade %d aktive Bildschirme von %d.", "Il tuo account indica al momento %d schermi attivi su %d.", "A tua conta indica neste momento %d ecrãs ativos de %d."});
        TXT.put("La lecture démarre toute seule dès qu’il se libère (attente : %s).", new String[]{"Playback will start on its own as soon as it’s free (waiting: %s).", "La reproducción empezará sola en cuanto se libere (espera: %s).", "Die Wiedergabe startet von selbst, sobald er frei ist (Wartezeit: %s).", "La riproduzione partirà da sola appena si libera (attesa: %s).", "A reprodução começa sozinha assim que ficar livre (espera: %s)."});
        TXT.put("Ce fichier n’a pas pu être lu : fichier endommagé ou format inconnu. Essaie une autre version du titre si ton fournisseur en propose une.", new String[]{"This file couldn’t be played: damaged file or unknown format. Try another version of the title if your provider offers one.", "No se pudo reproducir este archivo: archivo dañado o formato desconocido. Prueba otra versión del título si tu proveedor la ofrece.", "Diese Datei konnte nicht abgespielt werden: beschädigte Datei oder unbekanntes Format. Versuche eine andere Version des Titels, falls dein Anbieter eine hat.", "Impossibile riprodurre questo file: file danneggiato o formato sconosciuto. Prova un’altra versione del titolo se il tuo fornitore ne propone una.", "Não foi possível reproduzir este ficheiro: ficheiro danificado ou formato desconhecido. Experimenta outra versão do título, se o teu fornecedor tiver uma."});
        TXT.put("Le serveur envoie bien ce fichier, mais il n’a pas pu être lu : fichier endommagé ou format inconnu. Essaie une autre version du titre si ton fournisseur en propose une.", new String[]{"The server is sending this file, but it couldn’t be played: damaged file or unknown format. Try another version of the title if your provider offers one.", "El servidor envía este archivo, pero no se pudo reproducir: archivo dañado o formato desconocido. Prueba otra versión del título si tu proveedor la ofrece.", "Der Server sendet diese Datei, aber sie konnte nicht abgespielt werden: beschädigte Datei oder unbekanntes Format. Versuche eine andere Version des Titels, falls dein Anbieter eine hat.", "Il server invia questo file, ma non è stato possibile riprodurlo: file danneggiato o formato sconosciuto. Prova un’altra versione del titolo se il tuo fornitore ne propone una.", "O servidor está a enviar este ficheiro, mas não foi possível reproduzi-lo: ficheiro danificado ou formato desconhecido. Experimenta outra versão do título, se o teu fornecedor tiver uma."});
        TXT.put("Ton fournisseur garde encore l’écran précédent occupé. Avec un abonnement à un seul écran, il faut parfois attendre quelques minutes entre deux lectures. Réessaie dans un instant, ou demande à ton fournisseur un abonnement à deux écrans.", new String[]{"Your provider is still keeping the previous screen busy. With a one-screen subscription, you sometimes have to wait a few minutes between two playbacks. Try again in a moment, or ask your provider for a two-screen subscription.", "Tu proveedor aún mantiene ocupada la pantalla anterior. Con una suscripción de una sola pantalla, a veces hay que esperar unos minutos entre dos reproducciones. Vuelve a intentarlo en un momento o pide a tu proveedor una suscripción de dos pantallas.", "Dein Anbieter hält den vorherigen Bildschirm noch belegt. Mit einem Abo für nur einen Bildschirm muss man zwischen zwei Wiedergaben manchmal ein paar Minuten warten. Versuche es gleich noch einmal oder frage deinen Anbieter nach einem Abo für zwei Bildschirme.", "Il tuo fornitore tiene ancora occupato lo schermo precedente. Con un abbonamento a un solo schermo, a volte bisogna aspettare qualche minuto tra due riproduzioni. Riprova tra un attimo o chiedi al tuo fornitore un abbonamento a due schermi.", "O teu fornecedor ainda mantém o ecrã anterior ocupado. Com uma subscrição de um só ecrã, às vezes é preciso esperar alguns minutos entre duas reproduções. Tenta novamente daqui a pouco ou pede ao teu fornecedor uma subscrição de dois ecrãs."});
        TXT.put("Trop d’écrans connectés en même temps sur ton abonnement. Ferme la lecture sur un autre appareil, puis réessaie.", new String[]{"Too many screens connected at once on your subscription. Stop playback on another device, then try again.", "Demasiadas pantallas conectadas a la vez en tu suscripción. Cierra la reproducción en otro dispositivo y vuelve a intentarlo.", "Zu viele Bildschirme gleichzeitig mit deinem Abo verbunden. Beende die Wiedergabe auf einem anderen Gerät und versuche es erneut.", "Troppi schermi collegati contemporaneamente al tuo abbonamento. Chiudi la riproduzione su un altro dispositivo, poi riprova.", "Demasiados ecrãs ligados ao mesmo tempo na tua subscrição. Fecha a reprodução noutro dispositivo e tenta novamente."});
    }

    private static String localize(String fr) {
        int col = "en".equals(LANG) ? 0 : "es".equals(LANG) ? 1 : "de".equals(LANG)
                ? 2 : "it".equals(LANG) ? 3 : "pt".equals(LANG) ? 4 : -1;
        if (col < 0) return fr;
        String[] row = TXT.get(fr);
        return row != null ? row[col] : fr;
    }
    /**
     * Gives " : " in French, with the space before the colon, and ": " otherwise; it joins a label
     * to its value in flashes and in the error detail.
     */
    private static String sep() { return isFr() ? " : " : ": "; }
    /**
     * Turns a language code into its name in the interface language through Locale, with the first
     * letter capitalised under LANG's rules. Example: code "en" with LANG "fr" gives "anglais",
     * returned as "Anglais". An empty display name falls back to the raw code, and trackName drops
     * names equal to the code.
     */
    private static String langName(String code) {
        String n = new Locale(code).getDisplayLanguage(new Locale(LANG));
        if (n == null || n.isEmpty()) return code;
        return n.substring(0, 1).toUpperCase(new Locale(LANG)) + n.substring(1);
    }

    /**
     * Accent colour shared by selected rows, filled buttons, the live badge and the waiting
     * spinner.
     */
    private static final int GOLD = Color.rgb(242, 214, 138);
    /**
     * Converts density-independent pixels to pixels, truncating to an int; for example dp(18) on a
     * screen of density 2.0 gives 36.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    /**
     * Overlays are added in drawing order: the PlayerView, top bar, flash, panel, wait box, then
     * any error box, so each one draws over the ones before it.
     */
    private FrameLayout root;
    private PlayerView view;
    /**
     * Replaced by every startPlayer call, which releases the previous instance first; it is null
     * only before the first start and after onDestroy.
     */
    private ExoPlayer player;
    /**
     * Main-looper handler that runs every timer here (flash hiding, progress tick, wait tick,
     * polls, quick retries) and delivers account results from io; onDestroy clears it in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * url is the stream address and is also parsed once into accountUri; ua is the optional
     * User-Agent from the Intent, applied to both the player and the account request.
     */
    private String url, ua;
    /**
     * For live streams the seek buttons are hidden, no resume seek is done, STATE_ENDED does not
     * finish the activity and no progress is reported.
     */
    private boolean live;
    /**
     * Resume position in seconds requested by the caller; it is used only until the first
     * STATE_READY, after which restarts use lastPos.
     */
    private double start;
    /**
     * 1 while the User-Agent is sent, 2 after the single retry without it. It is never set back to
     * 1, so every later restart keeps the header off through startPlayer(attempt == 1).
     */
    private int attempt = 1;

    /**
     * Set on the first STATE_READY. After that, restarts resume from lastPos and a non-HTTP
     * failure counts as an interruption instead of an unreadable file.
     */
    private boolean started;
    /**
     * Both in seconds; updated by tick, onError, STATE_ENDED and finishWith, then returned as the
     * position and duration extras.
     */
    private double lastPos, lastDur;
    /**
     * True only after STATE_ENDED for non-live content. It stops finishWith from overwriting the
     * final position and becomes the ended extra.
     */
    private boolean done;

    /**
     * Centred bold message shown by showFlash and hidden again by hideFlash.
     */
    private TextView flash;
    private final Runnable hideFlash = () -> flash.setVisibility(View.GONE);

    /**
     * panel is the audio and subtitle overlay. Its visibility also decides whether the controller
     * listener may hide the top bar.
     */
    private LinearLayout panel, audioCol, subsCol;
    private LinearLayout top;           // barre du haut
    /**
     * waitText is rewritten every second while waiting. fitBtn's label names the mode that a tap
     * switches to.
     */
    private TextView waitText, fitBtn;

    /**
     * false means RESIZE_MODE_FIT, the whole picture with bars; true means RESIZE_MODE_ZOOM, which
     * fills the screen by cropping.
     */
    private boolean fill;
    /**
     * Set only by the next-episode button just before finishing, and returned as the next extra.
     */
    private boolean wantNext;
    /**
     * Makes autoSubs run only once, on the first non-empty track list, so a later choice by the
     * user is never overridden. It is not reset when the player restarts.
     */
    private boolean autoSubsDone;
    /**
     * paused is true from onPause to onResume. A player built meanwhile, by a retry or a
     * waiting-room relaunch, is prepared without playing, and playOnResume makes onResume start it.
     */
    private boolean paused, playOnResume;

    /**
     * Reads the Intent extras and forces landscape with hidden system bars and the screen kept on.
     * It then builds every overlay in drawing order, derives accountUri and starts the first
     * attempt with the User-Agent. buildPanel must run before startPlayer because the player
     * listener reads panel in onTracksChanged, and showFlash needs flash.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String l = in.getStringExtra("lang");
        // A missing or empty lang extra falls back to French. Because LANG is static, the most
        // recently created player sets it for every helper.
        LANG = (l == null || l.isEmpty()) ? "fr" : l;
        url = in.getStringExtra("url");
        ua = in.getStringExtra("ua");
        live = in.getBooleanExtra("live", false);
        start = in.getDoubleExtra("start", 0.0);
        boolean hasNext = in.getBooleanExtra("hasNext", false);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setBackgroundDrawableResource(android.R.color.black);
        // Drawing behind the system bars and hiding them gives a full-screen picture; a swipe
        // brings the bars back for a moment.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        ic.hide(WindowInsetsCompat.Type.systemBars());
        ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        // The built-in subtitle, next and previous buttons are hidden because the top bar supplies
        // the panel and next-episode actions. The controller fades after 4000 ms.
        view.setShowSubtitleButton(false);
        view.setShowNextButton(false);
        view.setShowPreviousButton(false);
        view.setShowFastForwardButton(!live);
        view.setShowRewindButton(!live);
        view.setControllerShowTimeoutMs(4000);
        view.setKeepScreenOn(true);
        // MATCH_PARENT both ways, so the PlayerView fills the root behind every overlay.
        root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Barre du haut : fermer, titre, et les gros boutons tactiles.
        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(18), dp(14), dp(18), dp(24));
        // The gradient runs from 0xC0 alpha black at the top to transparent, so the white text
        // stays readable over bright video.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xC0000000, 0x00000000 }));

        TextView close = new TextView(this);
        close.setText("✕"); close.setTextColor(Color.WHITE); close.setTextSize(18);
        close.setGravity(Gravity.CENTER);
        GradientDrawable cd = new GradientDrawable(); cd.setShape(GradientDrawable.OVAL);
        cd.setColor(0x33FFFFFF); close.setBackground(cd);
        // Closing passes null, so finishWith reports pendingError if an error box was shown
        // before.
        close.setContentDescription(localize("Fermer le lecteur")); close.setOnClickListener(k -> finishWith(null));
        top.addView(close, new LinearLayout.LayoutParams(dp(42), dp(42)));

        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.setPadding(dp(14), 0, dp(10), 0);
        TextView tt = new TextView(this);
        tt.setText(in.getStringExtra("title")); tt.setTextColor(Color.WHITE);
        tt.setTextSize(18); tt.setTypeface(Typeface.DEFAULT_BOLD);
        tt.setSingleLine(true); tt.setEllipsize(TextUtils.TruncateAt.END);
        TextView ts = new TextView(this);
        // Live streams show the translated live badge in gold in place of the subtitle extra.
        ts.setText(live ? localize("EN DIRECT") : in.getStringExtra("subtitle"));
        ts.setTextColor(live ? GOLD : 0x9EFFFFFF); ts.setTextSize(13);
        ts.setSingleLine(true);
        titleBox.addView(tt); titleBox.addView(ts);
        // Width 0 with weight 1 gives the title box the space left beside the buttons, so a long
        // title is ellipsized instead of squeezing the buttons.
        top.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bp.leftMargin = dp(8);

        TextView btnPanel = pillBtn(localize("Audio et sous-titres"), false);
        btnPanel.setOnClickListener(k -> openPanel());
        top.addView(btnPanel, bp);

        // The label starts as "Remplir" because fill starts false; setFill swaps it on each tap.
        fitBtn = pillBtn(localize("Remplir"), false);
        fitBtn.setOnClickListener(k -> setFill(!fill));
        top.addView(fitBtn, bp);

        // The next-episode button exists only when the caller passed hasNext. It sets wantNext
        // before finishing so the caller can tell it apart from a plain close.
        if (hasNext) {
            TextView nextBtn = pillBtn(localize("Épisode suivant ▶"), true);
            nextBtn.setOnClickListener(k -> { wantNext = true; finishWith(null); });
            top.addView(nextBtn, bp);
        }

        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // The top bar normally appears and fades with the player's controller, except in the two
        // states below where it has to stay on screen.
        view.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override public void onVisibilityChanged(int visibility) {
                // En attente de libération on reste toujours à l'écran : la
                // barre du haut ne doit surtout pas disparaître, c'est elle
                // qui permet de fermer le lecteur.
                if (waitingLine) { top.setVisibility(View.VISIBLE); return; }
                // While the panel is open, the bar stays visible even though openPanel hid the
                // controller.
                boolean panelUp = panel != null && panel.getVisibility() == View.VISIBLE;
                if (!panelUp) top.setVisibility(visibility);
            }
        });

        flash = new TextView(this);
        flash.setTextColor(Color.WHITE); flash.setTextSize(16);
        flash.setTypeface(Typeface.DEFAULT_BOLD);
        flash.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable fd = new GradientDrawable();
        fd.setColor(0x99000000); fd.setCornerRadius(dp(14)); flash.setBackground(fd);
        flash.setVisibility(View.GONE);
        // Centred horizontally and 80 dp from the top, so the message sits below the top bar.
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        fl.topMargin = dp(80);
        root.addView(flash, fl);

        buildPanel();
        buildWait();
        // Computed once. It is null when the URL path has no recognised user and password, and the
        // waiting room then restarts the player on a timer instead of polling.
        accountUri = accountUri(url);

        setContentView(root);
        log("ouverture du lecteur (" + (live ? "direct" : "film ou épisode") + ")");
        startPlayer(true);
        // The first progress tick runs after ten seconds; tick then reschedules itself.
        handler.postDelayed(tick, 10000L);
    }

    /**
     * Builds a rounded bold button. A filled one is gold with black text, an unfilled one
     * translucent white with white text. Both are clickable and focusable so they can take key
     * focus.
     */
    private TextView pillBtn(String text, boolean filled) {
        TextView b = new TextView(this);
        b.setText(text);
        b.setTextColor(filled ? Color.BLACK : Color.WHITE);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(filled ? GOLD : 0x30FFFFFF);
        gd.setCornerRadius(dp(20));
        b.setBackground(gd);
        b.setClickable(true); b.setFocusable(true);
        return b;
    }

    /**
     * Builds a fresh player for url and resumes from the last known position. When userAgent is
     * false the header is not set, so the data source keeps its default.
     */
    private void startPlayer(boolean userAgent) {
        // The old player is released first so two players never decode or hold connections at the
        // same time. Its audio and subtitle choices carry over to the new one.
        TrackSelectionParameters choices = player != null ? player.getTrackSelectionParameters() : null;
        if (player != null) { player.release(); player = null; }

        // Extension renderers are allowed when present, and decoder fallback lets another decoder
        // take over when the first one fails to initialise.
        DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
                .setEnableDecoderFallback(true);

        // Constant-bitrate seeking lets files without a seek index be seeked by estimating byte
        // offsets. The TS flags accept keyframes that are not marked IDR and detect access units
        // in the stream.
        DefaultExtractorsFactory ef = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // Redirects between http and https are followed; connecting may take up to 15 s and each
        // read up to 20 s.
        DefaultHttpDataSource.Factory hf = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        if (userAgent && ua != null && !ua.isEmpty()) hf.setUserAgent(ua);

        player = new ExoPlayer.Builder(this, rf)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(hf, ef)
                        .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {
                            // Pas de nouvel essai interne sur un refus de ligne occupée.
                            @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo i) {
                                // Returning C.TIME_UNSET means no retry, so a busy-line code
                                // reaches onPlayerError at once and lineBusy controls the pacing.
                                // Every other load error keeps the default retry delays.
                                if (isBusyCode(httpCode(i.exception)))
                                    return C.TIME_UNSET;
                                return super.getRetryDelayMsFor(i);
                            }
                        }))
                .setSeekBackIncrementMs(10000)
                .setSeekForwardIncrementMs(10000)
                .build();
        // The existing view and overlays stay attached across restarts; only the player behind
        // them changes.
        view.setPlayer(player);
        if (choices != null) player.setTrackSelectionParameters(choices);
        // Timestamp of this launch, used by pollLater and onAccount to keep launches RETRY_MS
        // apart when the account gives no clear signal.
        lastTry = System.currentTimeMillis();
        // Cleared on every launch, so the next free-slot reading relaunches at once only if the
        // account is seen full again after this launch.
        accountSawBusy = false;

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // STATE_READY marks a real start. It resets busyCount, so a later refusal begins
                // again with the quick retries, and it closes the waiting room.
                if (state == Player.STATE_READY) {
                    if (!started) log("première image");
                    started = true;
                    busyCount = 0;
                    // Lecture lancée (libération comprise) : la salle
                    // d'attente cède la place au lecteur.
                    if (waitingLine) hideWait();
                }
                // Only non-live content ends here. The position is set to the full duration before
                // finishing, so a 5400000 ms film returns position and duration both 5400.0.
                if (state == Player.STATE_ENDED && !live) {
                    long d = player.getDuration();
                    if (d > 0) { lastDur = d / 1000.0; lastPos = lastDur; }
                    done = true;
                    finishWith(null);
                }
            }
            @Override public void onTracksChanged(Tracks tracks) {
                // autoSubs runs at the first non-empty track list, the earliest point where both
                // audio and text tracks are known.
                if (!autoSubsDone && !tracks.getGroups().isEmpty()) {
                    autoSubsDone = true;
                    autoSubs(tracks);
                }
                // Keeps the check marks of an open panel in step with the real selection.
                if (panel.getVisibility() == View.VISIBLE) fillPanel();
            }
            @Override public void onPlayerError(PlaybackException error) { onError(error); }
        });

        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        // Restarts after the first start, such as retries or waiting-room relaunches, resume from
        // lastPos rather than the caller's start.
        double resumeFrom = started ? lastPos : start;
        // Positions of one second or less are ignored, and live never seeks; seconds become
        // milliseconds, so 754.5 gives seekTo(754500).
        if (resumeFrom > 1.0 && !live) player.seekTo((long) (resumeFrom * 1000.0));
        // Setting play-when-ready before prepare makes playback begin on its own as soon as the
        // media is ready; while the activity is paused it waits for onResume instead.
        playOnResume = paused;
        player.setPlayWhenReady(!paused);
        player.prepare();
    }

    /**
     * Walks the cause chain and returns the status of the first InvalidResponseCodeException. It
     * returns 0 when the failure carries no HTTP status, such as a timeout or a decoder error;
     * onError and the load policy both treat 0 as no code.
     */
    private static int httpCode(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause())
            if (t instanceof HttpDataSource.InvalidResponseCodeException)
                return ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
        return 0;
    }

    /**
     * Sends a playback error to one of three outcomes: the waiting room for busy codes, a single
     * retry without the User-Agent, or an error box with a message chosen first by HTTP status and
     * then by Media3 error code.
     */
    private void onError(PlaybackException error) {
        int code = httpCode(error);
        // Only once playback has started; Math.max keeps the furthest position seen, so a failing
        // player reporting 0 cannot send a later restart back to the beginning.
        if (player != null && started)
            lastPos = Math.max(lastPos, player.getCurrentPosition() / 1000.0);

        // Refus de ligne occupée : salle d'attente et API des connexions.
        if (isBusyCode(code)) { lineBusy(code); return; }

        // 404 and 410 mean the file is gone, so the retry without User-Agent is skipped for them.
        // attempt stays 2 afterwards, so this retry happens at most once per activity.
        if (attempt == 1 && code != 404 && code != 410) {
            // Nouvel essai sans User-Agent.
            attempt = 2;
            showFlash(localize("Nouvel essai…"));
            startPlayer(false);
            return;
        }

        // Checked in order: specific statuses, any other 5xx, any other positive status, then
        // Media3 input and output errors, the codes from ERROR_CODE_IO_UNSPECIFIED up to 3000.
        // Last comes whether playback had begun. Example: status 503 gives the server-problem
        // text; no status with a network timeout gives the connection text; no status with a
        // parsing error before the start gives the damaged-file text.
        String msg;
        if (code == 401 || code == 403)
            msg = localize("Accès refusé par le serveur de ton fournisseur : abonnement expiré, ou trop d’écrans connectés en même temps.");
        else if (code == 404 || code == 410)
            msg = localize("Ce fichier n’existe plus sur le serveur de ton fournisseur.");
        else if (code == 429 || code == 458 || code == 509)
            msg = localize("Trop d’écrans connectés en même temps sur ton abonnement. Ferme la lecture sur un autre appareil, puis réessaie.");
        else if (code >= 500)
            msg = localize("Le serveur de ton fournisseur a un problème en ce moment. Réessaie plus tard.");
        else if (code > 0)
            msg = localize("Le serveur de ton fournisseur a refusé la lecture.");
        else if (error.errorCode >= PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                && error.errorCode < 3000)
            msg = localize("Le serveur de ton fournisseur ne répond pas. Vérifie ta connexion, puis réessaie.");
        else if (started)
            msg = localize("La lecture s’est interrompue : le serveur ne répond plus. Réessaie dans un instant.");
        else
            msg = localize("Ce fichier n’a pas pu être lu : fichier endommagé ou format inconnu. Essaie une autre version du titre si ton fournisseur en propose une.");
        // The detail is "HTTP " plus the status when there is one, otherwise the Media3 error code
        // name; showError prints it and keeps it as pendingError.
        showError(msg, code > 0 ? "HTTP " + code : error.getErrorCodeName());
    }

    /**
     * Shows s for 1300 ms. The pending hide is removed first, so a second flash gets its full time
     * instead of being cut short by the earlier one's timer.
     */
    private void showFlash(String s) {
        flash.setText(s);
        flash.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideFlash);
        handler.postDelayed(hideFlash, 1300L);
    }

    /**
     * All diagnostics share the CineFlow tag and stay in French whatever LANG is.
     */
    private static void log(String msg) { Log.i("CineFlow", "lecteur : " + msg); }

    /**
     * HTTP statuses read as the line being held by another screen. They skip the loader's retries
     * in startPlayer and lead to lineBusy instead of an error box.
     */
    private static final int[] BUSY_CODES = {458, 429, 509};
    private static boolean isBusyCode(int code) {
        for (int b : BUSY_CODES) if (b == code) return true;
        return false;
    }

    /* === SALLE D'ATTENTE — refus de ligne occupée ================================ */
    // Quand le fournisseur refuse la ligne (écran encore occupé), on attend
    // en interrogeant l'API du compte, et on relance la lecture dès qu'une
    // place semble libre.
    private static final long RETRY_MS = 15000L;
    /**
     * POLL_MS spaces account polls. RETRY_MS is the minimum gap between player launches when the
     * account cannot be read or has not yet been seen full.
     */
    private static final long POLL_MS = 4000L;

    /**
     * A single thread, so at most one account request runs at a time and results come back in
     * order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Endpoint from accountUri(url), or null when the URL shape is not recognised.
     */
    private Uri accountUri;
    /**
     * waitSince is when the current waiting room opened and lastTry when startPlayer last ran,
     * both from System.currentTimeMillis.
     */
    private long waitSince, lastTry;
    /**
     * accUsed -1 means no account data yet and accAllowed 0 means the limit is unknown;
     * waitMessage checks both before printing counts.
     */
    private int accUsed = -1, accAllowed;
    /**
     * accountSawBusy records that the account was seen full since the last launch. accUsable turns
     * false after two failed reads in a row and stays false for the rest of the activity.
     */
    private boolean waitingLine, accountSawBusy, accUsable = true;
    /**
     * accFailures counts failed account reads in a row. busyCount counts busy refusals since the
     * last STATE_READY.
     */
    private int accFailures, busyCount;
    private LinearLayout waitBox;

    /**
     * Builds the hidden waiting box: a gold indeterminate spinner above waitText.
     */
    private void buildWait() {
        waitBox = new LinearLayout(this);
        waitBox.setOrientation(LinearLayout.VERTICAL);
        waitBox.setGravity(Gravity.CENTER_HORIZONTAL);
        waitBox.setPadding(dp(24), dp(16), dp(24), dp(16));
        ProgressBar bar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleLarge);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(GOLD));
        waitBox.addView(bar, new LinearLayout.LayoutParams(dp(36), dp(36)));
        waitText = new TextView(this);
        waitText.setTextColor(0xD9FFFFFF);
        waitText.setTextSize(15);
        waitText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.topMargin = dp(18);
        waitBox.addView(waitText, tp);
        waitBox.setVisibility(View.GONE);
        // Centré : le bandeau du haut (bouton fermer) reste accessible.
        FrameLayout.LayoutParams wp = new FrameLayout.LayoutParams(
                dp(460), WRAP_CONTENT, Gravity.CENTER);
        // Centred and 460 dp wide, so it leaves the top bar and its close button uncovered.
        root.addView(waitBox, wp);
    }

    /**
     * Builds the waiting text from the account limit, the current usage and the time spent
     * waiting. Example in French: accAllowed 1, accUsed 1 and 125 s give the one-screen sentence,
     * the sentence about the provider, "1 écran actif sur 1." and "(attente : 2 min 05)".
     */
    private String waitMessage() {
        long sec = Math.max(0L,
                (System.currentTimeMillis() - waitSince) / 1000L);
        // Under a minute gives "42 s"; otherwise minutes and two-digit seconds. The parts are
        // joined with non-breaking spaces so the duration never wraps across lines.
        String since = sec < 60 ? sec + "\u00a0s"
                : (sec / 60) + "\u00a0min\u00a0"
                        + String.format(Locale.FRANCE, "%02d", sec % 60);
        // accAllowed 1, above 1 (formatted with the number), or 0 when unknown selects one of
        // three openings; Locale.ROOT keeps the digits ASCII.
        String sub = accAllowed == 1
                ? localize("Ton abonnement n\u2019autorise qu\u2019un \u00e9cran \u00e0 la fois")
                : accAllowed > 1
                        ? String.format(Locale.ROOT,
                                localize("Ton abonnement autorise %d \u00e9crans \u00e0 la fois"), accAllowed)
                        : localize("Ton abonnement limite le nombre d\u2019\u00e9crans");
        // That key starts with a comma, so it continues the opening as one sentence.
        sub += localize(", et ton fournisseur garde parfois l\u2019\u00e9cran pr\u00e9c\u00e9dent occup\u00e9 quelques minutes apr\u00e8s sa fermeture.");
        // Counts appear only after a successful account read has set both values; accUsed 0 or 1
        // uses the singular sentence.
        if (accUsed >= 0 && accAllowed > 0) {
            sub += "\n" + String.format(Locale.ROOT,
                    localize(accUsed > 1 ? "Ton compte indique en ce moment %d écrans actifs sur %d."
                            : "Ton compte indique en ce moment %d écran actif sur %d."),
                    accUsed, accAllowed);
        }
        // The placeholder is filled with replace rather than String.format, so since goes in as
        // is.
        sub += "\n" + localize("La lecture d\u00e9marre toute seule d\u00e8s qu\u2019il se lib\u00e8re (attente : %s).").replace("%s", since);
        return sub;
    }

    /**
     * Handles one busy refusal. The first two restart the player after 1000 ms and then 2000 ms;
     * the third opens the waiting room. Every refusal then schedules the next poll or relaunch.
     */
    private void lineBusy(int code) {
        busyCount++;
        log("refus " + code + " (essai " + busyCount + ")");
        // The refused player is stopped so it stops loading while the retry or wait runs.
        if (player != null) player.stop();
        if (busyCount <= 2) {
            // Panne passagère : quelques essais rapides avant de sortir la
            // salle d'attente.
            handler.postDelayed(() -> {
                // The activity may be closed during the delay, hence the check; attempt keeps the
                // User-Agent choice made by onError.
                if (!isFinishing()) startPlayer(attempt == 1);
            }, busyCount * 1000L);
            return;
        }
        // Only the first refusal of a wait sets waitSince and starts waitTick. Later refusals
        // during the wait only schedule another poll.
        if (!waitingLine) {
            waitingLine = true;
            waitSince = System.currentTimeMillis();
            waitText.setText(waitMessage());
            waitBox.setVisibility(View.VISIBLE);
            // With the controller disabled, taps cannot bring play controls back over the waiting
            // box. The visibility listener keeps the top bar shown meanwhile.
            view.hideController();
            view.setUseController(false);
            // La barre du haut suit la salle d'attente (voir le listener
            // d'affichage des commandes) : on l'affiche directement.
            top.setVisibility(View.VISIBLE);
            handler.post(waitTick);
        }
        pollLater();
    }

    /**
     * Leaves the waiting room. It stops the per-second text update and any scheduled poll and
     * turns the controller back on. It is called on STATE_READY, at the ten-minute limit and
     * before an error box.
     */
    private void hideWait() {
        waitingLine = false;
        handler.removeCallbacks(waitTick);
        handler.removeCallbacks(pollRun);
        waitBox.setVisibility(View.GONE);
        view.setUseController(true);
    }

    /**
     * Refreshes the waiting text every second. After 600000 ms, ten minutes, it closes the room
     * and shows the busy error with detail "HTTP 458". It stops by itself once waitingLine is
     * false or the activity is finishing.
     */
    private final Runnable waitTick = new Runnable() {
        @Override public void run() {
            if (!waitingLine || isFinishing()) return;
            if (System.currentTimeMillis() - waitSince > 600000L) {
                // Dix minutes sans place : à l'utilisateur de trancher.
                hideWait();
                showError(localize("Ton fournisseur garde encore l’écran précédent occupé. Avec un abonnement à un seul écran, il faut parfois attendre quelques minutes entre deux lectures. Réessaie dans un instant, ou demande à ton fournisseur un abonnement à deux écrans."), "HTTP 458");
                return;
            }
            waitText.setText(waitMessage());
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Schedules the next pollRun and replaces any pending one. With a usable endpoint the wait is
     * POLL_MS. Otherwise it is RETRY_MS minus the time since lastTry, floored at 0: a launch 6 s
     * ago gives 9000 ms, one 20 s ago gives 0.
     */
    private void pollLater() {
        handler.removeCallbacks(pollRun);
        long wait = (accountUri != null && accUsable) ? POLL_MS
                : Math.max(0, RETRY_MS
                        - (System.currentTimeMillis() - lastTry));
        handler.postDelayed(pollRun, wait);
    }

    /**
     * Relaunches the player directly when no account endpoint can be used; otherwise reads the
     * account on io and hands the result to onAccount on the main thread.
     */
    private final Runnable pollRun = new Runnable() {
        @Override public void run() {
            if (isFinishing() || !waitingLine) return;
            if (accountUri == null || !accUsable) {
                startPlayer(attempt == 1);
                return;
            }
            // Copied on the main thread so the background task reads no fields.
            final Uri u = accountUri;
            final String userAgent = ua;
            io.execute(() -> {
                final int[] r = fetchAccount(u, userAgent);
                handler.post(() -> onAccount(r));
            });
        }
    };

    /**
     * Decides after each account read whether to keep waiting or relaunch. A full account sets
     * accountSawBusy and polls again. A free slot relaunches at once if the account was seen full
     * since the last launch, otherwise only after RETRY_MS. Example: readings 1/1 then 0/1
     * relaunch immediately; 0/1 five seconds after a launch waits.
     */
    private void onAccount(int[] r) {
        // A result can arrive after the room closed or the user left; it is then dropped.
        if (isFinishing() || !waitingLine) return;
        if (r == null) {
            // After two failures in a row the endpoint is abandoned and pollLater falls back to
            // timed relaunches.
            if (++accFailures >= 2) accUsable = false;
            log("état du compte indisponible");
            pollLater();
            return;
        }
        accFailures = 0;
        accUsed = r[0];
        accAllowed = r[1];
        log("compte : " + accUsed + " écran(s) actif(s) sur " + accAllowed);
        waitText.setText(waitMessage());
        if (accUsed >= accAllowed) {
            accountSawBusy = true;       // place toujours tenue
            pollLater();
        } else if (!accountSawBusy
                && System.currentTimeMillis() - lastTry < RETRY_MS) {
            // Place libre mais dernier lancement trop récent : on patiente
            // encore un peu.
            pollLater();
        } else {
            startPlayer(attempt == 1);
        }
    }

    /** Adresse de player_api.php déduite de l'URL du flux. */
    private static Uri accountUri(String playUrl) {
        try {
            Uri u = Uri.parse(playUrl);
            List<String> p = u.getPathSegments();
            String user = null, pass = null;
            if (p.size() == 4) {
                String type = p.get(0).toLowerCase(Locale.ROOT);
                if (type.equals("movie") || type.equals("series") || type.equals("live")) {
                    user = p.get(1); pass = p.get(2);
                }
            } else if (p.size() == 3) {
                user = p.get(0); pass = p.get(1);
            }
            if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)
                    || TextUtils.isEmpty(u.getHost())) return null;
            // The encoded authority keeps the host and port as they are, so the request goes to
            // the same server as the stream.
            return new Uri.Builder()
                    .scheme(u.getScheme())
                    .encodedAuthority(u.getEncodedAuthority())
                    .path("/player_api.php")
                    .appendQueryParameter("username", user)
                    .appendQueryParameter("password", pass)
                    .build();
        } catch (Exception e) { return null; }
    }

    /** {actifs, autorisés} via l'API, ou null en cas d'échec. */
    private static int[] fetchAccount(Uri uri, String userAgent) {
        // Fetches the endpoint with 8 s timeouts, no cache and the stream's User-Agent, and
        // returns active_cons and max_connections from user_info. A non-200 status, a missing
        // object, a non-numeric value, a limit of 0 or less, or any exception returns null. The
        // connection is always closed in finally.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(uri.toString()).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            if (userAgent != null && !userAgent.isEmpty())
                c.setRequestProperty("User-Agent", userAgent);
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // Reading stops at the end of the stream or once 262144 bytes are buffered, which
            // limits the body kept in memory. A body cut off there fails JSON parsing and gives
            // null.
            while ((n = in.read(b)) > 0 && bos.size() < 262144)
                bos.write(b, 0, n);
            JSONObject ui = new JSONObject(bos.toString("UTF-8"))
                    .optJSONObject("user_info");
            if (ui == null) return null;
            // Values are read as strings and then parsed, so numeric and quoted JSON values both
            // work. A missing key gives "", which fails to parse and is caught below.
            int used = Integer.parseInt(ui.optString("active_cons", "")
                    .trim());
            int allowed = Integer.parseInt(ui.optString("max_connections", "")
                    .trim());
            return allowed > 0 ? new int[]{used, allowed} : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Switches the resize mode, relabels fitBtn with the opposite action and flashes the new
     * mode's name.
     */
    private void setFill(boolean f) {
        fill = f;
        view.setResizeMode(f ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                : AspectRatioFrameLayout.RESIZE_MODE_FIT);
        fitBtn.setText(localize(f ? "Ajuster" : "Remplir"));
        showFlash(localize(f ? "Écran rempli" : "Image entière"));
    }

    /* === Panneau ======================================================== */
    private void buildPanel() {
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(18), dp(22), dp(16));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF50D0D0D);
        bg.setCornerRadius(dp(20));
        bg.setStroke(dp(1), 0x1FFFFFFF);
        panel.setBackground(bg);

        LinearLayout cols = new LinearLayout(this);
        cols.setOrientation(LinearLayout.HORIZONTAL);
        audioCol = new LinearLayout(this); audioCol.setOrientation(LinearLayout.VERTICAL);
        subsCol = new LinearLayout(this); subsCol.setOrientation(LinearLayout.VERTICAL);
        // Two columns of equal weight: audio languages on the left and subtitles on the right,
        // each filled later by fillPanel.
        cols.addView(column(localize("LANGUE"), audioCol), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        rp.leftMargin = dp(24);
        cols.addView(column(localize("SOUS-TITRES"), subsCol), rp);
        panel.addView(cols);

        TextView done = pillBtn(localize("✓  Fermer"), true);
        done.setOnClickListener(k -> closePanel());
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(40));
        doneLp.gravity = Gravity.CENTER_HORIZONTAL; doneLp.topMargin = dp(14);
        panel.addView(done, doneLp);

        // Hidden until openPanel. It is clickable so taps on its background are consumed instead
        // of reaching the player view underneath.
        panel.setVisibility(View.GONE);
        panel.setClickable(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(520), WRAP_CONTENT, Gravity.CENTER);
        // The top margin pushes the centred panel down, away from the top bar.
        lp.topMargin = dp(56);
        root.addView(panel, lp);
    }

    /**
     * Puts the list under a header inside a ScrollView whose height is 36% of the screen height,
     * capped at 200 dp and never below 110 dp. Example at density 3 on a 1080 px tall screen: 388
     * px, between 330 and 600.
     */
    private View column(String title, LinearLayout list) {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView head = new TextView(this);
        head.setText(title);
        head.setTextColor(0x99FFFFFF);
        head.setTextSize(13);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, 0, 0, dp(8));
        col.addView(head);
        // La liste défile dans une zone de hauteur limitée.
        ScrollView sv = new ScrollView(this);
        sv.addView(list);
        int wanted = Math.min(dp(200), (int) (getResources().getDisplayMetrics().heightPixels * 0.36f));
        col.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(dp(110), wanted)));
        return col;
    }

    /**
     * Builds one list row. A selected row gets a check mark, gold bold text; other rows get
     * leading spaces so their labels line up with the checked one.
     */
    private TextView row(String label, boolean on, View.OnClickListener act) {
        TextView r = new TextView(this);
        r.setText((on ? "✓  " : "     ") + label);
        r.setTextColor(on ? GOLD : Color.WHITE);
        r.setTextSize(15);
        r.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        r.setPadding(0, dp(9), 0, dp(9));
        r.setOnClickListener(act);
        return r;
    }

    /**
     * Builds a track's display name from its label or language name. The language is appended when
     * the label does not already contain it, with a numbered fallback when both are missing;
     * six-channel audio gets " 5.1". Examples: label "VF", language "fr", LANG "en" gives "VF ·
     * French"; no label with "und" gives "Track 3" in English.
     */
    private String trackName(Format f, int number, boolean subs) {
        String lang = null;
        if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language)) {
            String n = langName(f.language);
            // A name equal to the code means Locale had nothing better, so it is dropped.
            if (n != null && !n.isEmpty() && !n.equals(f.language)) lang = n;
        }
        String name = (f.label != null && !f.label.isEmpty()) ? f.label : lang;
        if (name != null && lang != null
                && !name.toLowerCase(Locale.ROOT).contains(lang.toLowerCase(Locale.ROOT)))
            name = name + " · " + lang;
        if (name == null) name = localize(subs ? "Sous-titres" : "Piste") + " " + number;
        if (!subs && f.channelCount == 6 && !name.contains("5.1")) name = name + " 5.1";
        return name;
    }

    /** Reconstruit les deux colonnes depuis l'état réel du lecteur. */
    private void fillPanel() {
        // Rebuilds both lists from scratch from the player's current tracks and selection
        // parameters, so it can run as often as needed.
        audioCol.removeAllViews();
        subsCol.removeAllViews();
        if (player == null) return;

        Tracks tracks = player.getCurrentTracks();
        // Text counts as off whenever the text type is disabled, even if a track is still marked
        // selected.
        boolean subsOff = player.getTrackSelectionParameters()
                .disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);

        int nAudio = 0, nSubs = 0;
        boolean subOn = false;
        for (Tracks.Group g : tracks.getGroups()) {
            for (int i = 0; i < g.length; i++) {
                // Unsupported tracks are skipped and not numbered, so "Piste 2" is the second
                // playable track.
                if (!g.isTrackSupported(i)) continue;
                final Format f = g.getTrackFormat(i);
                if (g.getType() == C.TRACK_TYPE_AUDIO) {
                    nAudio++;
                    final String n = trackName(f, nAudio, false);
                    final int index = i;
                    // Choosing a row sets an override for the whole audio type, replacing any
                    // earlier audio choice with this group's track.
                    audioCol.addView(row(n, g.isTrackSelected(i), k -> {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                .buildUpon()
                                .setOverrideForType(new TrackSelectionOverride(
                                        g.getMediaTrackGroup(), index))
                                .build());
                        showFlash(localize("Langue") + sep() + n);
                        // The rows are rebuilt after 300 ms so they show the selection once the
                        // player has applied it; onTracksChanged also refreshes an open panel.
                        handler.postDelayed(this::fillPanel, 300L);
                    }));
                } else if (g.getType() == C.TRACK_TYPE_TEXT) {
                    nSubs++;
                    boolean on = !subsOff && g.isTrackSelected(i);
                    if (on) subOn = true;
                    final String n = trackName(f, nSubs, true);
                    final int index = i;
                    subsCol.addView(row(n, on, k -> {
                        // Text is enabled in the same step, so choosing a track also undoes the
                        // off row.
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                .buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setOverrideForType(new TrackSelectionOverride(
                                        g.getMediaTrackGroup(), index))
                                .build());
                        showFlash(localize("Sous-titres") + sep() + n);
                        handler.postDelayed(this::fillPanel, 300L);
                    }));
                }
            }
        }
        // Without any playable audio track, a single checked row with no action fills the column.
        if (nAudio == 0)
            audioCol.addView(row(localize("Piste unique"), true, k -> {}));
        if (nSubs == 0) {
            TextView none = new TextView(this);
            none.setText(localize("Aucun sous-titre dans ce fichier"));
            none.setTextColor(0x80FFFFFF);
            none.setTextSize(14);
            subsCol.addView(none);
        } else {
            // The off row goes in at index 0, the top of the list, and is checked whenever no
            // subtitle is active.
            subsCol.addView(row(localize("Désactivés"), !subOn, k -> {
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                        .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                showFlash(localize("Sous-titres désactivés"));
                handler.postDelayed(this::fillPanel, 300L);
            }), 0);
        }
    }

    /** Active tout seul les sous-titres de la langue choisie si la version l'a. */
    private void autoSubs(Tracks tracks) {
        // Turns on one subtitle track when the audio language is known and differs from LANG, no
        // subtitle is selected yet, and a non-forced track in LANG exists. Example: LANG "fr",
        // audio "eng", text tracks "fre" forced then "fre": the second one is picked.
        boolean haveSub = false;
        Tracks.Group pick = null;
        int pickIdx = -1;
        String audioLang = null;
        for (Tracks.Group g : tracks.getGroups()) {
            for (int i = 0; i < g.length; i++) {
                Format f = g.getTrackFormat(i);
                if (g.getType() == C.TRACK_TYPE_AUDIO && g.isTrackSelected(i))
                    audioLang = f.language;
                if (g.getType() != C.TRACK_TYPE_TEXT) continue;
                if (g.isTrackSelected(i)) haveSub = true;
                // On ne prend jamais les sous-titres « forcés » par défaut.
                boolean forced = (f.selectionFlags & C.SELECTION_FLAG_FORCED) != 0;
                // The first match wins. Matching is by prefix, so "fr" also accepts codes such as
                // "fre" or "fr-ca".
                if (pick == null && !forced && f.language != null
                        && f.language.toLowerCase(Locale.ROOT).startsWith(LANG)) {
                    pick = g; pickIdx = i;
                }
            }
        }
        // Les sous-titres ne s'allument que si la langue du son est connue
        // et différente de la langue choisie.
        boolean foreignAudio = audioLang != null && !"und".equals(audioLang)
                && !audioLang.toLowerCase(Locale.ROOT).startsWith(LANG);
        if (!haveSub && pick != null && foreignAudio) {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(pick.getMediaTrackGroup(), pickIdx))
                    .build());
            // The flash names the interface language rather than the chosen track's label.
            showFlash(localize("Sous-titres") + sep() + langName(LANG));
        }
    }

    /**
     * The lists are rebuilt before showing. Auto-show is turned off so the player controls do not
     * come back over the panel.
     */
    private void openPanel() {
        fillPanel();
        panel.setVisibility(View.VISIBLE);
        top.setVisibility(View.VISIBLE);
        view.setControllerAutoShow(false);
        view.hideController();
    }
    private void closePanel() {
        panel.setVisibility(View.GONE);
        // Showing the controller fires the visibility listener, which also brings the top bar
        // back.
        view.setControllerAutoShow(true);
        view.showController();
    }

    /**
     * Detail of the last error box shown, or "lecture" when it had none. finishWith returns it
     * when no explicit error is passed, so any close after an error still reports it.
     */
    private String pendingError;

    /**
     * Replaces playback with an error box drawn over every other overlay. It closes the waiting
     * room and panel, stops the player, and disables the controller while keeping the top bar on
     * screen for closing.
     */
    private void showError(String message, String detail) {
        if (waitingLine) hideWait();
        if (player != null) player.stop();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(22), dp(20), dp(22), dp(20));
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xF5101010); d.setCornerRadius(dp(18)); d.setStroke(dp(1), 0xFFC9A14A);
        box.setBackground(d);

        TextView h = new TextView(this);
        // Example in English: the message, a blank line, then "(details: HTTP 403)".
        h.setText((detail != null && !detail.isEmpty()) ? message + "\n\n("
                + localize("détail") + sep() + detail + ")" : message);
        h.setTextColor(Color.WHITE); h.setTextSize(15);
        h.setGravity(Gravity.CENTER);
        box.addView(h);

        TextView done = pillBtn(localize("Fermer"), true);
        done.setOnClickListener(k -> finishWith(pendingError));
        LinearLayout.LayoutParams doneLp = new LinearLayout.LayoutParams(dp(140), dp(40));
        doneLp.topMargin = dp(16);
        box.addView(done, doneLp);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                dp(400), WRAP_CONTENT, Gravity.CENTER);
        root.addView(box, lp);
        panel.setVisibility(View.GONE);
        view.hideController();
        view.setUseController(false);
        top.setVisibility(View.VISIBLE);
        pendingError = (detail != null && !detail.isEmpty()) ? detail : "lecture";
    }

    /**
     * Returns the result once; the isFinishing check makes later calls, such as back after
     * STATE_ENDED, do nothing. If playback did not end, it captures the current duration and
     * position, and a position of 0 leaves lastPos as it was. The result code is always RESULT_OK,
     * with the error extra only when there is one.
     */
    private void finishWith(String error) {
        if (isFinishing()) return;
        if (player != null && !done) {
            long d = player.getDuration();
            if (d != C.TIME_UNSET && d > 0) lastDur = d / 1000.0;
            long pos = player.getCurrentPosition();
            if (pos > 0) lastPos = pos / 1000.0;
        }
        Intent out = new Intent();
        out.putExtra("position", lastPos);
        out.putExtra("duration", lastDur);
        out.putExtra("ended", done);
        out.putExtra("next", wantNext);
        // An explicit error wins; otherwise the one kept by showError, if any.
        if (error == null) error = pendingError;
        if (error != null) out.putExtra("error", error);
        setResult(RESULT_OK, out);
        finish();
    }

    /**
     * Every ten seconds, for non-live content, refreshes lastPos and lastDur once the duration is
     * known. After the first start it passes them to NativePlayerPlugin.current.progress when that
     * object is set. It reschedules itself until onDestroy.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player != null && !live) {
                long d = player.getDuration();
                if (d != C.TIME_UNSET && d > 0) {
                    lastDur = d / 1000.0;
                    lastPos = player.getCurrentPosition() / 1000.0;
                }
                if (started && lastDur > 0 && NativePlayerPlugin.current != null)
                    NativePlayerPlugin.current.progress(lastPos, lastDur);
            }
            handler.postDelayed(this, 10000L);
        }
    };

    /**
     * Back closes an open panel first and only otherwise finishes with the current position.
     */
    @Override public void onBackPressed() {
        if (panel != null && panel.getVisibility() == View.VISIBLE) closePanel();
        else finishWith(null);
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
        if (playOnResume && player != null) { playOnResume = false; player.play(); }
    }

    @Override protected void onPause() {
        super.onPause();
        paused = true;
        // The player is paused when the activity leaves the foreground, except when it is already
        // finishing.
        if (player != null && !isFinishing()) player.pause();
    }

    @Override protected void onDestroy() {
        // Removes tick, waitTick, pollRun, pending quick retries and any account result already
        // posted from io.
        handler.removeCallbacksAndMessages(null);
        // Interrupts any account request still running on io and refuses new ones.
        io.shutdownNow();
        if (player != null) { player.release(); player = null; }
        super.onDestroy();
    }
}
