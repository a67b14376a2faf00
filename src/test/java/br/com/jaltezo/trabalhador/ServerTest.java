package br.com.jaltezo.trabalhador;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.stub.StubServer;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;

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

    /** Logs in at the stand-in (api/v1/user_token) and stores the user as NewLogin does, after one sync. */
    protected static Usuario login() throws Exception {
        String reply = new HttpUtils().post("api/v1/user_token",
                "{\"auth\":{\"email\":\"gerente@fazenda.example\",\"password\":\"campo2025\"}}");
        Usuario user = new Usuario();
        user.setLogin("gerente@fazenda.example");
        user.setAuthorization(String.valueOf(new Gson().fromJson(reply, Map.class).get("jwt")));
        user.setAtualizacoes(1);
        user.save();
        DataShared.setDataShared(app(), "user", new Gson().toJson(user));
        return user;
    }

    /** Logs in and runs the app's own sync steps for the reference data (all but the activities). */
    protected static void syncReferenceData() throws Exception {
        login();
        Map<String, String> h = JaltezoUtils.getHeaders(app());
        ModuleSync.syncCategorias(app(), h);
        ModuleSync.syncForms(app(), h);
        ModuleSync.syncSubTiposAtividades(app(), h);
        ModuleSync.syncInsumos(app(), h);
        ModuleSync.syncInstalacoes(app(), h);
        ModuleSync.syncLavouras(app(), h);
        ModuleSync.syncMaquinas(app(), h);
        ModuleSync.syncOutros(app(), h);
        ModuleSync.syncPessoas(app(), h);
        ModuleSync.syncPermissions(app(), h);
        ModuleSync.syncOperationalUnits(app(), h);
    }

    /**
     * Runs the main looper without pause, as on a device, until the condition holds (work on other
     * threads included), or fails after 20 s. Workers post to it and may dismiss what they posted.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.yield();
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
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** An address on this machine where nothing listens. */
    static String unreachableUrl() throws Exception {
        java.net.ServerSocket silent = new java.net.ServerSocket(0);
        silent.close();
        return "http://127.0.0.1:" + silent.getLocalPort() + "/";
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
