package com.bellaren.cineflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONException;
import org.robolectric.Robolectric;

/** The web page's side: starts the app and calls its plug-ins through the bridge. */
final class Page {

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    CompletableFuture<JSObject> send(String plugin, String method, String options) {
        try {
            return activity.getBridge().call(plugin, method, new JSObject(options));
        } catch (JSONException e) {
            throw new IllegalArgumentException(options, e);
        }
    }

    /** The resolved object, waiting for it; fails when the call is rejected. */
    JSObject call(String plugin, String method, String options) {
        CompletableFuture<JSObject> answer = send(plugin, method, options);
        await(answer::isDone);
        try {
            return answer.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new AssertionError(method + " rejected: " + e.getCause().getMessage());
        }
    }

    /** The rejection's message, waiting for it; fails when the call resolves. */
    String rejection(String plugin, String method, String options) {
        CompletableFuture<JSObject> answer = send(plugin, method, options);
        await(answer::isDone);
        try {
            throw new AssertionError(method + " resolved: " + answer.get());
        } catch (InterruptedException | ExecutionException e) {
            return e.getCause().getMessage();
        }
    }

    /** The intent of the player that play started. */
    Intent startedPlayer() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Hands a finished activity's result back to the app, as Android does. */
    void returnResult(Intent started, Activity finished) {
        shadowOf(activity).receiveResult(started, shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Moves the main looper's clock by step ms at a time, letting other threads run, until done. */
    static void await(BooleanSupplier done, long stepMs, int maxSteps) {
        for (int i = 0; i < maxSteps && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    static void await(BooleanSupplier done) {
        await(done, 10, 2000);
    }

    /** Every shown text view under v whose text matches. */
    static List<TextView> texts(View v, Predicate<String> match) {
        List<TextView> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return found;
        if (v instanceof TextView && match.test(((TextView) v).getText().toString())) found.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(texts(((ViewGroup) v).getChildAt(i), match));
        return found;
    }
}
