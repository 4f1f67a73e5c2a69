package com.alvovan.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvovan.lib.listeners.QuickRegisterListener;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.ProfileFetchManager;


import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import it.alvovan.market.utils.SwitchEnvEasterEgg;
import server.ReplacementServer;

/**
 * The replacement server (stubs/server) for the tests: one per test run, on loopback, serving the
 * games under src/test/resources/games. The app is pointed at it by its own host setting, as the
 * search box's "switchenv <host>" command sets it.
 */
public final class AppServer {

    private static ReplacementServer sServer;

    private AppServer() {
    }

    public static synchronized ReplacementServer pointApp() throws Exception {
        return pointApp(new File("src/test/resources/games"));
    }

    /** The same with the games of another folder; the first call of a test JVM starts the server. */
    public static synchronized ReplacementServer pointApp(File games) throws Exception {
        if (sServer == null) {
            sServer = ReplacementServer.start(0, games);
        }
        SwitchEnvEasterEgg.switchDevEnvironment("switchenv localhost:" + sServer.getPort(), null);
        return sServer;
    }

    /**
     * Runs the main looper, where the client's answers arrive, 50 ms of app time a step, until done
     * holds (30 s of real time at most).
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * A new account, registered as the onboarding does when its screens were skipped (quick
     * register, then its answer read as the profile): logged in afterwards.
     */
    public static void register(String email) throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        RequestsManager.getInstance().quickRegister(email, "secret1", "-1", "0", "0", new QuickRegisterListener() {
            @Override
            public void onSuccess(Object data, boolean isObjectData) {
                answer.set((String) data);
            }

            @Override
            public void onError(String message) {
                answer.set(message);
            }
        });
        await(() -> answer.get() != null);
        ProfileFetchManager.getInstance().processProfileObject(answer.get(), true);
    }
}
