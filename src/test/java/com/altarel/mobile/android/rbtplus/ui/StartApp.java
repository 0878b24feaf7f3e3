package com.altarel.mobile.android.rbtplus.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import rbtstub.Backend;
import rbtstub.StubServer;

/**
 * The start command (README, "Start"): starts the backend stand-in, launches the manifest's launcher activity in
 * Robolectric and follows the app through start-up, printing each activity reached and writing a PNG of its screen
 * under the build folder (target/start-N-Activity.png). It answers what a user would: grants the contacts
 * permission and takes the first button of each popup. Not part of the test run (pom: surefire excludes); run it with
 * {@code mvn -B -ntp test -Dtest=StartApp}, as a new user, or with {@code -Dstart.user=subscriber} as a stored,
 * subscribed user (logged in before, popups answered).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * A number in the form, country code first, that StandIn.login expects.
     */
    private static final String SUBSCRIBER = "491701234567";

    /** ActivityOptions' animation type of a scene transition (makeSceneTransitionAnimation), kept in its bundle. */
    private static final int ANIM_SCENE_TRANSITION = 5;

    /**
     * Holds each permission request and dialog already answered; add returning false makes follow
     * skip it on later rounds.
     */
    private final Set<Object> answered = new HashSet<>();

    @Test
    public void start() throws Exception {
        // the phone has been on for a while
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        StubServer server = StandIn.start();
        RbtPlusApplication app = RbtPlusApplication.instance;
        boolean subscriber = "subscriber".equals(System.getProperty("start.user", "new"));
        if (subscriber) {
            // The login runs before the app starts, so the launcher activity finds stored tokens
            // and, once the status is set, an active account.
            StandIn.login(server, SUBSCRIBER);
            server.setStatus(SUBSCRIBER, Backend.Status.ACTIVE);
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackingSettings.popUp.shown", true)
                    .putBoolean("notificationSettings.popUp.shown", true).commit();
        }
        System.out.println("stand-in: " + server.baseUrl() + "; user: "
                + (subscriber ? "stored subscriber " + SUBSCRIBER : "new (-Dstart.user=subscriber for a subscriber)"));

        // Limiting the intent to the app's package makes resolveActivity return the app's own
        // launcher activity. Setting the class name then turns it into an explicit intent that the
        // loop can build.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        File dir = new File(System.getProperty("buildDir", "target"));
        // The launcher intent is wrapped as if another activity had started it, with request code
        // -1 and no options, so the first activity goes through the same loop as every later one.
        ShadowActivity.IntentForResult started = new ShadowActivity.IntentForResult(intent, -1, null);
        // At most ten activities are followed; the loop ends early once follow returns null.
        for (int n = 1; started != null && n <= 10; n++) {
            intent = started.intent;
            // follow only returns intents that have a component, so the class name is always set
            // here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("activity " + n + ": " + type.getName());
            // setup runs the activity through create, start, resume and visible, so its views are
            // laid out before follow begins.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // getInt returns 0 when the key is absent, so a start without scene-transition options
            // skips this block.
            if (started.options != null && started.options.getInt("android:activity.animType") == ANIM_SCENE_TRANSITION) {
                // Started with a scene transition: Android runs the new window's shared-element enter transition, which
                // Robolectric leaves out. It runs here as Android would, with the window's own transition and listeners.
                TransitionManager.beginDelayedTransition((ViewGroup) activity.getWindow().getDecorView(),
                        activity.getWindow().getSharedElementEnterTransition());
            }
            // follow runs before the screenshot, so the picture shows the screen after its popups
            // were answered, or at the moment it started the next activity.
            started = follow(activity);
            WebView web = StandIn.find(activity.getWindow().getDecorView(), WebView.class);
            if (web != null) {
                // Robolectric draws no web page: the address that the web view loaded tells what the screen holds.
                System.out.println("  web page: " + shadowOf(web).getLastLoadedUrl());
            }
            // Example: the first activity is written as start-1-<its simple name>.png, under the
            // buildDir property or else under target.
            File png = new File(dir, "start-" + n + "-" + type.getSimpleName() + ".png");
            shot(activity, png);
            System.out.println("  screen: " + png.getPath());
        }
    }

    /**
     * Runs the main looper until the activity starts another one (returned, with its options) or stays quiet for 10 s of its clock
     * (null), answering the permission prompt and the popups on the way.
     */
    private ShadowActivity.IntentForResult follow(Activity activity) {
        // 200 rounds of 50 ms of looper time make the 10 s. Each answer resets quiet, so the 10 s
        // start over after every prompt or popup.
        for (int quiet = 0; quiet < 200; quiet++) {
            // idleFor moves the main looper's clock forward by 50 ms and runs what falls due, so
            // delayed tasks fire without waiting that long in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // A started intent with no component, such as one resolved only by action, is skipped
            // because start could not build an activity from it.
            if (next != null && next.intent.getComponent() != null) {
                return next;
            }
            ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request, so add makes sure it is
            // answered only once.
            if (ask != null && answered.add(ask)) {
                System.out.println("  asks for " + String.join(", ", ask.requestedPermissions) + ": granted");
                shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
                // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so
                // every permission asked for is reported granted.
                int[] granted = new int[ask.requestedPermissions.length];
                activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
                quiet = 0;
            }
            if (activity instanceof FragmentActivity) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                    // Only showing AlertDialogs owned by dialog fragments are answered, each once;
                    // a popup of any other kind is left open.
                    if (dialog instanceof AlertDialog && dialog.isShowing() && answered.add(dialog)) {
                        View button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
                        System.out.println("  popup " + f.getTag() + " \"" + (title == null ? "" : title.getText()) + "\": "
                                + ((TextView) button).getText());
                        // Clicking the positive button runs its listener as a user's tap would.
                        button.performClick();
                        quiet = 0;
                    }
                }
            }
            // A finishing activity that has started nothing for more than 20 rounds (1 s of looper
            // time) is done; null ends the walk in start.
            if (activity.isFinishing() && quiet > 20) {
                return null;
            }
            try {
                // A short real sleep lets request threads deliver replies between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // After all 200 quiet rounds, there is no further activity to follow.
        return null;
    }

    /**
     * Draws the window's root view into a bitmap of its laid-out size, so the view must already be
     * measured, since createBitmap rejects a zero size. The NATIVE graphics mode of the class
     * makes the drawing produce real pixels; the quality 100 has no effect for lossless PNG.
     */
    private static void shot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
