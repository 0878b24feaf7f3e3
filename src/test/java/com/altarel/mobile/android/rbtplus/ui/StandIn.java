package com.altarel.mobile.android.rbtplus.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vodafone.android.app.rbt.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.AuthManager;
import unnamed.AuthenticatedProtobufRequest;
import unnamed.Models;
import unnamed.PlaybackController;
import unnamed.ProfileManager;
import unnamed.ProfileUpdateRequest;
import unnamed.RemoteConfig;
import unnamed.RemoteConfigResponse.ConfigPayload;
import unnamed.SetResponse;

/**
 * The backend stand-in on the port that the app's setting names (R.string.entry_url_default), and waiting for
 * replies on the main looper. -Drbtstub.port=N runs it on another port and points the app's base URL there, so that
 * two test runs on one machine don't meet.
 */
public final class StandIn {

    private StandIn() {
    }

    /** The stand-in with an active subscriber, the app's config loaded from it and the subscriber logged in. */
    public static StubServer startSubscriber(String msisdn) {
        StubServer server = start();
        // The status is set on the server before the app loads anything, so config and login
        // already see an active subscriber.
        server.setStatus(msisdn, rbtstub.Backend.Status.ACTIVE);
        loadConfig();
        login(server, msisdn);
        return server;
    }

    /** The stand-ins that the running test started; its application stops them when the test ends. */
    static final List<StubServer> running = new ArrayList<>();

    public static StubServer start() {
        // Integer.getInteger reads the system property and falls back to the default port when it
        // is absent or not a number.
        int port = Integer.getInteger("rbtstub.port", StubServer.DEFAULT_PORT);
        try {
            StubServer server = StubServer.start(port);
            // Recorded first, so TestRbtPlusApplication.onTerminate stops this server at the end
            // of the test.
            running.add(server);
            // On the default port, the URL from the app's resources already names this server;
            // only another port needs the static base URL moved.
            if (port != StubServer.DEFAULT_PORT) {
                ApiUrls.baseUrl = server.baseUrl();
            }
            // A new backend: the profile that an earlier test left in the app's static cache is no longer its state.
            ProfileManager.resetSession();
            return server;
        } catch (IOException e) {
            // An IOException from starting the server becomes an unchecked exception, so tests
            // need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Fetches the stand-in's remote config and applies it as the app's start-up does. */
    public static void loadConfig() {
        AtomicReference<ConfigPayload> config = new AtomicReference<>();
        // Method 0 is Volley's GET. The error listener fails the test at once.
        RbtPlusApplication.instance.enqueueRequest(new AuthenticatedProtobufRequest<>(0, ApiUrls.baseUrl + "/config/client/default",
                ConfigPayload.parser(), e -> fail(String.valueOf(e)), config::set));
        // updateConfig runs only after await has returned a payload that is not null.
        RemoteConfig.updateConfig(await(config::get));
    }

    /**
     * Logs the number (country code first, e.g. 491701234567) in as the app's PIN login does: /oauth/sendPin, the
     * PIN from the stand-in's SMS outbox, then AuthManager's password grant, which keeps the tokens (stored).
     */
    public static void login(StubServer server, String msisdn) {
        AtomicReference<Object> sent = new AtomicReference<>();
        RbtPlusApplication.instance.enqueueRequest(new ProfileUpdateRequest<>(ApiUrls.baseUrl + "/oauth/sendPin",
                SetResponse.SetResult.parser(), sent::set, sent::set, Map.of("msisdn", msisdn, "forAndroidSmsReceiver", "false")));
        await(sent::get);
        AtomicReference<String> outcome = new AtomicReference<>();
        AuthManager.instance.requestToken(new AuthManager.ResultListener() {
            @Override
            public void onSuccess(AuthManager.AuthMethod method) {
                outcome.set("ok");
            }

            @Override
            public void onFailure(int status, String message, Exception e) {
                // A failure stores the status code and message, which the fail below reports.
                outcome.set(status + " " + message);
            }
        }, new AuthManager.PasswordMethod(msisdn, server.lastPin(msisdn), true));
        // Either listener sets a value that is not null, so await only runs out when neither is
        // called.
        if (!"ok".equals(await(outcome::get))) fail("login failed: " + outcome.get());
    }

    /** Buys the tones for the logged-in user as the tone page does (a priced one needs an approved payment). */
    public static void buy(String... rbtIds) {
        // Purchases go one at a time: each waits for its reply before the next is sent.
        for (String id : rbtIds) {
            AtomicReference<Object> done = new AtomicReference<>();
            ProfileManager.sendRequest(ApiUrls.baseUrl + "/authenticated/purchase", done::set, done::set,
                    Map.of("rbtId", id, "isCreditPurchase", "false", "setAsDefault", "false"));
            // Both listeners share done, so an error object also arrives here and fails the
            // instanceof check; only a SetResult with SUCCESS passes.
            if (!(await(done::get) instanceof SetResponse.SetResult r) || r.status != SetResponse.ResponseStatus.SUCCESS) fail("not bought: " + id);
        }
    }

    /** The titles of the screen's list rows (other rows as "-"), once it has more than minRows rows. */
    public static List<String> rows(Activity activity, int minRows) {
        // Returning null keeps await looping while the list or its adapter is missing, or while it
        // has minRows rows or fewer. For example, minRows 0 waits for the first row.
        ListView list = await(() -> {
            ListView l = activity.findViewById(android.R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > minRows ? l : null;
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not tones, such as headers, appear as "-", so each index in the result
            // is still the adapter position.
            rows.add(item instanceof Models.Tone ? ((Models.Tone) item).getTitle() : "-");
        }
        return rows;
    }

    /** Clicks a button in the list row of the tone with this title. */
    public static void click(Activity activity, int minRows, String title, int button) {
        // Because rows keeps one entry per adapter item, indexOf gives the adapter position of the
        // tone.
        int row = rows(activity, minRows).indexOf(title);
        ListView list = activity.findViewById(android.R.id.list);
        // A new row view is built from the adapter rather than taken from the screen, so the row
        // need not be among the laid-out children.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
    }

    /**
     * Runs the action (a click) and returns the dialog that it opens, once it shows. A request's progress popup
     * (ProgressDialogFragment) may show first, while the reply is on its way: the dialog is the one that comes after.
     */
    public static Dialog dialog(Runnable action) {
        // Resetting first keeps a dialog from an earlier step from being taken as the latest.
        ShadowDialog.reset();
        action.run();
        return await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // A dialog holding the progress text is the progress popup and is passed over; a
            // dialog counts only while it is showing.
            return d != null && d.isShowing() && d.findViewById(R.id.progress_text) == null ? d : null;
        });
    }

    /** The position among the list's shown rows of the row titled so (android.R.id.text1), once it shows. */
    public static int shownRow(ListView list, String title) {
        return await(() -> {
            // Only the laid-out children are searched, so the index returned is among the visible
            // rows, not the adapter position.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(android.R.id.text1);
                if (text != null && title.contentEquals(text.getText())) return i;
            }
            return null;
        });
    }

    /** The device's AAC encoder (here it passes the PCM through) and, in the app's recorder (returned), a recorded second of a 440 Hz tone. */
    public static PlaybackController recordTone() {
        // The codec lambda copies each input buffer straight to the output, so the encoder output
        // is the PCM itself.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        PlaybackController engine = PlaybackController.getInstance();
        // The buffer holds SAMPLE_RATE samples, which is one second.
        engine.buffer = new short[PlaybackController.SAMPLE_RATE];
        // Each sample is 8000 times sin(2π·440·i/SAMPLE_RATE). At i = 0 it is 0, and its peak of
        // 8000 stays within the range of a short.
        for (int i = 0; i < engine.buffer.length; i++) engine.buffer[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / PlaybackController.SAMPLE_RATE));
        return engine;
    }

    /** The first view of the type in the view's tree (the view itself included), or null. */
    public static <T> T find(View view, Class<T> type) {
        // The search is depth-first with children in index order, so the first match in pre-order
        // wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the value is there, as the app's UI thread would, for at most 60 s (a loaded machine is slow). */
    public static <T> T await(Supplier<T> value) {
        // Wall-clock time is used because idle() only runs tasks already due without moving the
        // looper's clock, while replies from request threads arrive in real time.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            // Boolean.FALSE counts as not there yet, so a condition that returns a boolean is
            // waited on until it turns true.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                // The short sleep gives background threads time to post their replies to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no result within 60 s");
        // fail throws, so this return is never reached; it only satisfies the method's return
        // type.
        return null;
    }
}
