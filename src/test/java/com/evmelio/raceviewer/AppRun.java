package com.evmelio.raceviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elrivio.shopkeeper.ShopKeeper;
import com.evmelio.model.ybRaceSession;

import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import raceserver.RaceServer;

/** What every run of the app needs here: the race server up, fresh singletons, a main looper to turn. */
public final class AppRun {

    /** Starts the race server and forgets the singletons an earlier test's app left behind. */
    public static RaceServer freshStart() throws Exception {
        ReflectionHelpers.setStaticField(ShopKeeper.class, "shopKeeper", null);
        ReflectionHelpers.setStaticField(ybRaceSession.class, "mInstance", null);
        return RaceServer.start();
    }

    /** Turns the main looper until the condition holds; false when the deadline passes first. */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Turns the main looper for a while, letting the app's requests come back. */
    public static void idleFor(long millis) {
        idleUntil(() -> false, millis);
    }
}
