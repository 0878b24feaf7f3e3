package com.altarel.mobile.android.rbtplus.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import rbtstub.StubServer;
import unnamed.ApiUrls;
import unnamed.AuthManager;
import unnamed.AuthenticatedProtobufRequest;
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

    public static StubServer start() {
        int port = Integer.getInteger("rbtstub.port", StubServer.DEFAULT_PORT);
        try {
            StubServer server = StubServer.start(port);
            if (port != StubServer.DEFAULT_PORT) {
                ApiUrls.baseUrl = server.baseUrl();
            }
            // A new backend: the profile that an earlier test left in the app's static cache is no longer its state.
            ProfileManager.resetSession();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fetches the stand-in's remote config and applies it as the app's start-up does. */
    public static void loadConfig() {
        AtomicReference<ConfigPayload> config = new AtomicReference<>();
        RbtPlusApplication.instance.enqueueRequest(new AuthenticatedProtobufRequest<>(0, ApiUrls.baseUrl + "/config/client/default",
                ConfigPayload.parser(), e -> fail(String.valueOf(e)), config::set));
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
                outcome.set(status + " " + message);
            }
        }, new AuthManager.PasswordMethod(msisdn, server.lastPin(msisdn), true));
        if (!"ok".equals(await(outcome::get))) fail("login failed: " + outcome.get());
    }

    /** Buys the tones for the logged-in user as the tone page does (a priced one needs an approved payment). */
    public static void buy(String... rbtIds) {
        for (String id : rbtIds) {
            AtomicReference<Object> done = new AtomicReference<>();
            ProfileManager.sendRequest(ApiUrls.baseUrl + "/authenticated/purchase", done::set, done::set,
                    Map.of("rbtId", id, "isCreditPurchase", "false", "setAsDefault", "false"));
            if (!(await(done::get) instanceof SetResponse.SetResult r) || r.status != SetResponse.ResponseStatus.SUCCESS) fail("not bought: " + id);
        }
    }

    /** Runs the action (a click) and returns the dialog that it opens. */
    public static Dialog dialog(Runnable action) {
        ShadowDialog.reset();
        action.run();
        return await(ShadowDialog::getLatestDialog);
    }

    /** Puts a contact with one phone number into the contacts provider; returns its phone row, as the system picker does. */
    public static Uri addContact(String name, String number) {
        Contacts contacts = (Contacts) ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI);
        if (contacts == null) contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contacts.rows.add(new String[] {name, number});
        return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(contacts.rows.size()));
    }

    /** Robolectric's contacts provider: the phone rows that tests add (content://com.android.contacts/data/phones/ID). */
    public static final class Contacts extends android.content.ContentProvider {
        final List<String[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++) {
                if (!uri.getPath().equals("/data/phones/" + (i + 1))) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < row.length; c++) {
                    row[c] = projection[c].equals("display_name") ? rows.get(i)[0] : projection[c].equals("data1") ? rows.get(i)[1] : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Runs the main looper until the value is there, as the app's UI thread would, for at most 20 s. */
    public static <T> T await(Supplier<T> value) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("no result within 20 s");
        return null;
    }
}
