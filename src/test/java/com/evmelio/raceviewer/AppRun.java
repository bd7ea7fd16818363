package com.evmelio.raceviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivio.shopkeeper.ShopKeeper;
import com.evmelio.model.ybRaceSession;
import com.google.android.gms.maps.model.Tile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import raceserver.RaceServer;

/** What every run of the app needs here: the race server up, fresh singletons, a main looper to turn. */
public final class AppRun {

    /**
     * Starts the race server and forgets the singletons an earlier test's app left behind. Each
     * test stops the server when done: tests of another Robolectric sandbox start their own.
     */
    public static RaceServer freshStart() throws Exception {
        // Without this, both singletons would keep an earlier test's app and state.
        ReflectionHelpers.setStaticField(ShopKeeper.class, "shopKeeper", null);
        ReflectionHelpers.setStaticField(ybRaceSession.class, "mInstance", null);
        return RaceServer.start();
    }

    /** Launches Home for a user whose key is stored, as after an earlier start, and waits for My Races. */
    public static Home startHomeAs(String key) {
        // commit() writes the key before Home starts and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("YB", 0).edit().putString("KEY", key).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        MyRaces myRaces = myRaces(home);
        // Waits for My Races to finish loading, then lets the looper run a little longer so posted
        // work completes.
        idleUntil(() -> !myRaces.isLoading, 10000);
        idleFor(300);
        return home;
    }

    /** Opens a race from a new user's My Races, as a tap on its row does, and lets it load. */
    public static AtlasContainer2 openRace(RaceServer server, String raceId) {
        Home home = startHomeAs(server.newUser(raceId));
        ListView list = myRaces(home).findViewById(R.id.MyRaces);
        // The new user holds only this race, so row 0 is the one to tap.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return follow(home, AtlasContainer2.class);
    }

    /** The map fragment of a race screen. */
    public static Atlas2 map(AtlasContainer2 container) {
        return (Atlas2) container.getSupportFragmentManager().findFragmentByTag("MAP");
    }

    public static MyRaces myRaces(Home home) {
        // My Races is Home's current tab activity at start, so this cast holds only until another
        // tab is chosen.
        return (MyRaces) home.getLocalActivityManager().getCurrentActivity();
    }

    /** The text of a list row's TextView. */
    public static String rowText(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The dialog shown last, once one with this message is up. */
    public static AlertDialog dialogSaying(String message) {
        // Polls, because the dialog follows a network reply. The check is then repeated so a miss
        // fails with a clear message.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(message), 10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !String.valueOf(shadowOf(dialog).getMessage()).contains(message)) {
            throw new AssertionError("no dialog saying: " + message);
        }
        return dialog;
    }

    /** Builds the activity a screen started last, as the system would. */
    public static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // start in turn.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        // setup() creates, starts and resumes the activity, so the screen is showing when it is
        // returned.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Whether a map tile holds any drawn pixel. */
    public static boolean drawsSomething(Tile tile) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // Samples every second pixel each way. Any pixel that is not fully transparent counts.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Turns the main looper until the condition holds; false when the deadline passes first. The
     * looper's clock moves on with the real one, so delayed posts run as they would on a device.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // Advances the looper in 10 ms steps and sleeps the same real time, so server replies
            // from other threads can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and reports the condition as unmet.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Turns the main looper for a while, letting the app's requests come back. */
    public static void idleFor(long millis) {
        // A condition that never holds makes this run for the full time.
        idleUntil(() -> false, millis);
    }
}
