/*
 * Startup tests. The launcher activity shows its splash, then hands over to the host's entry
 * activity and finishes. The Application sets up its shared state when Robolectric creates it.
 * CrashHandler logs a crash and passes it to the handler that was the default before it.
 */
package com.raltavio.yk_gym_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.work.WorkManager;

import com.raltavio.unipose.CrashHandler;
import com.raltavio.unipose.Myapp;

import io.dcloud.PandoraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenOpensHostEntry() {
        YKStartupActivity activity = Robolectric.buildActivity(YKStartupActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(!activity.isFinishing());

        // One second of main-looper time runs the splash delay, after which the host entry is
        // started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appStartSetsUpEverything() {
        Application app = RuntimeEnvironment.getApplication();
        // These checks read what the application set up when Robolectric created it for this test.
        assertSame(app, Myapp.instance);
        assertTrue(Myapp.queue != null);
        assertTrue(org.xutils.x.isDebug());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Both lookups must return the same WorkManager.
        assertSame(WorkManager.getInstance(), WorkManager.getInstance(app));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This lambda becomes the default that init saves; without it, init would find
        // CrashHandler already the default from app start and save nothing new.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        IllegalStateException crash = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        // The thread dies of the exception, so the default handler runs on it; join waits for that
        // before the asserts.
        thread.start();
        thread.join();
        assertEquals(List.of(crash), handedOn);
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").stream().anyMatch(log -> log.throwable == crash));
    }
}
