package br.com.jaltezo.trabalhador;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import br.com.jaltezo.trabalhador.stub.StubServer;
import br.com.jaltezo.trabalhador.utils.Var;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tests against the stand-in server (stubs/): it runs on 127.0.0.1 and Var.urlPrimary points at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        Var.urlPrimary = server.url();
    }

    /** Runs the main looper until the condition holds (work on other threads included), or fails after 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity started by the app, waiting for it if a worker thread starts it. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("an activity to start", new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static void assertStarts(Class<? extends Activity> expected) throws Exception {
        Intent intent = nextStarted();
        assertNotNull(intent);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
