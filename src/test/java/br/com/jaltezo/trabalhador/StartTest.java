/*
 * Exercises the app's opening screens under Robolectric: the splash screen's timed routing, which
 * depends on the stored Usuario, and the login form's field errors, token storage and refusal
 * dialog. It also checks the exit confirmation shown on Back. Each test builds its activity, acts
 * on real views and then checks one of these: the next started intent, the Usuario rows or the
 * latest dialog.
 */
package br.com.jaltezo.trabalhador;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import br.com.jaltezo.trabalhador.model.Usuario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in and leave: NewSplashScreen and NewLogin against the stand-in server. */
public class StartTest extends ServerTest {

    /**
     * Builds and resumes a splash screen, lets its delayed work run, then requires that the next
     * started activity is the expected class and that the splash is finishing.
     */
    private void splashRoutesTo(Class<?> expected) throws Exception {
        NewSplashScreen splash = Robolectric.buildActivity(NewSplashScreen.class).setup().get();
        // Advancing the main looper's clock by 3.1 s runs anything the splash posted with a delay
        // up to that long, so its routing start has happened before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        // getNextStartedActivity removes the intent it returns, so when a test calls this helper
        // twice, the second call sees only the second splash's start.
        assertEquals(expected.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing()); // Back from the next screen must not land on the splash again
    }

    @Test
    public void splashOpensLoginWithoutStoredUser() throws Exception {
        splashRoutesTo(NewLogin.class);
    }

    @Test
    public void splashOpensSyncOrHomeByStoredUser() throws Exception {
        // A saved user with updating set must route to the sync screen; once the flag is cleared,
        // the same user must route to the home list.
        Usuario user = new Usuario();
        user.setLogin("gerente@fazenda.example");
        user.setUpdating(true);
        user.save();
        splashRoutesTo(NewAtualizar.class);
        // Calling save() again on the already saved record rewrites that row, so the second splash
        // reads the cleared flag.
        user.setUpdating(false);
        user.save();
        splashRoutesTo(OldListaPessoasScreen.class);
    }

    /**
     * Builds a fresh login screen, types both fields and clicks the login button; it returns the
     * activity so callers can read its field errors.
     */
    private NewLogin typeLogin(String email, String password) {
        NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.nome)).setText(email);
        ((EditText) login.findViewById(R.id.senha)).setText(password);
        login.findViewById(R.id.btnlogar).performClick();
        return login;
    }

    @Test
    public void loginStoresTokenAndOpensSync() throws Exception {
        typeLogin("gerente@fazenda.example", "campo2025");
        assertStarts(NewAtualizar.class);
        Usuario user = Usuario.listAll(Usuario.class).get(0);
        assertTrue(user.isUpdating());
        assertEquals(0, user.getAtualizacoes());
        // A length above 10 only shows that some token was stored; it does not check the token's
        // form.
        assertTrue(user.getAuthorization().length() > 10);
        // the device keeps no plain password, yet the same login is still known to it
        assertTrue(!"campo2025".equals(user.getPassword()));
        // The value DataShared keeps under "user" must not contain the typed password either.
        assertTrue(!br.com.jaltezo.trabalhador.utils.DataShared.getDataShared(app(), "user").contains("campo2025"));
        // A repeat login with the same credentials must open the home list instead of the sync
        // screen.
        typeLogin("gerente@fazenda.example", "campo2025");
        assertStarts(OldListaPessoasScreen.class);
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        NewLogin login = typeLogin("", "");
        // String.valueOf turns a missing error (null) into the text "null", so a missing error
        // fails as an assertion instead of throwing.
        assertEquals("Preencha o email", String.valueOf(login.tilEmail.getError()));
        assertEquals("Preencha a senha", String.valueOf(login.tilSenha.getError()));
        // A null next intent proves that empty fields started no screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void refusedLoginSaysSo() throws Exception {
        typeLogin("gerente@fazenda.example", "errada");
        // The click does not show the refusal at once, so the test polls until some dialog exists.
        waitFor("the refusal dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        assertEquals("Usuário ou senha inválidos!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A refused login must leave no Usuario row behind.
        assertTrue(Usuario.listAll(Usuario.class).isEmpty());
    }

    @Test
    public void backAsksThenSimEndsTheApp() {
        NewLogin login = Robolectric.buildActivity(NewLogin.class).setup().get();
        // Calling onKeyDown directly tests only the activity's own Back handling, without key
        // dispatch.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Deseja realmente fechar o sistema?", shadowOf(dialog).getMessage().toString());
        // The one-element array lets the anonymous SecurityManager record the exit code; -1 means
        // System.exit was never reached.
        final int[] status = {-1};
        SecurityManager previous = System.getSecurityManager();
        // checkExit records the code and then throws, so the Yes button's System.exit aborts
        // instead of stopping the test JVM; checkPermission allows everything else so the rest of
        // the run keeps working.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int code) { status[0] = code; throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            Button sim = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            sim.performClick();
            // Idling the main looper runs any work the click posted, in case the exit happens
            // there and not inside performClick.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } catch (SecurityException expected) {
        } finally {
            // The previous manager is restored in finally, so later tests don't run with exits
            // blocked.
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
    }
}
