/*
 * Signs a user in, first against accounts stored in the local database and, failing that, against
 * the server's user_token endpoint. Pressing the login button checks connectivity and empty
 * fields, hashes the typed password with hashSenha and looks for a matching Usuario row; a match
 * goes straight to the people list. Without one, a worker thread posts the credentials, saves a
 * new Usuario with the hash and the returned jwt, writes it as JSON to the user preference and
 * opens the update screen. setStatusButton greys the form while work is pending, and handErr
 * restores it and reports a failed login.
 */
package br.com.jaltezo.trabalhador;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class NewLogin extends AppCompatActivity implements View.OnClickListener {
    public static final String PROPERTY_REG_ID = "YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public TableRow trNome, trSenha;
    public Button btnLogar;
    public static final String EXTRA_MESSAGE = "message";
    public TextInputLayout tilEmail;
    public TextInputLayout tilSenha;
    public EditText nome;
    public EditText senha;
    public Context context = this;
    public static String sdDir = "jaltezo";
    public static Usuario user;
    public static long versaox = 25;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        btnLogar = (Button) this.findViewById(R.id.btnlogar);
        btnLogar.setOnClickListener(this);
        tilEmail = (TextInputLayout) this.findViewById(R.id.tilEmail);
        nome = (EditText) this.findViewById(R.id.nome);
        // Enter in the email field only hides the soft keyboard; returning true consumes the key,
        // so the field does not process it further.
        nome.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nome.getWindowToken(), 0);
                    return true;
                }
                else {
                    return false;
                }
            }
        });
        tilSenha = (TextInputLayout) this.findViewById(R.id.tilSenha);
        senha = (EditText) this.findViewById(R.id.senha);
    }

    /**
     * The form in which a password is stored and compared on the device: PBKDF2 salted with the
     * login, so neither the database nor the "user" preference holds the password itself.
     */
    static String hashSenha(String login, String senha) {
        try {
            // With 10000 iterations and a 256-bit key the result is 32 bytes, which Base64 without
            // line breaks turns into 44 characters. The same password under a different login
            // gives a different string.
            PBEKeySpec spec = new PBEKeySpec(senha.toCharArray(), login.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A missing PBKDF2 algorithm surfaces as an unchecked exception, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }

    public void functionLogado() {
        // Opens the people list for an account already stored on the device; unlike the network
        // path, this activity is not finished.
        Intent it = new Intent(this, OldListaPessoasScreen.class);
        startActivity(it);
    }

    @SuppressLint("Range")
    public void onClick(View v) {
        if (v.getId() == R.id.btnlogar) {
            // The form is disabled before any check. The no-connection and invalid-field branches
            // re-enable it at once, and the network branch does so when its request ends.
            this.setStatusButton(false);

            // Connectivity is checked before the local database, so even a stored account cannot
            // sign in offline.
            if(!HttpUtils.isConnectingToInternet(context)){
                setStatusButton(true);
                Alert.TOAST(context,"Conecte a internet para sincronizar as atividades");
            }else{

                boolean isValido = true;
                // Both fields are checked before deciding, so an empty email and an empty password
                // show both errors together.
                if (nome.getText().length() == 0) {
                    tilEmail.setError("Preencha o email");
                    isValido = false;
                }
                if (senha.getText().length() == 0) {
                    tilSenha.setError("Preencha a senha");
                    isValido = false;
                }
                if (isValido) {
                    JaltezoUtils.closeKeyboard(context, getWindow().getDecorView().getRootView());
                    // Matches a row whose login equals the typed text and whose password equals
                    // its hash, so the stored and typed passwords are compared only in hashed
                    // form.
                    List selRows = Select.from(Usuario.class)
                            .where(Condition.prop("login").eq(nome.getText().toString()))
                            .and(Condition.prop("password").eq(hashSenha(nome.getText().toString(), senha.getText().toString())))
                            .list();
                    if (selRows.size() == 0) {
                        setStatusButton(false);

                        // The request runs off the main thread; view changes made from it go
                        // through runOnUiThread or handErr.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpUtils conexao = new HttpUtils();
                                    String tempNome = nome.getText().toString();
                                    String tempSenha = senha.getText().toString();
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("email", tempNome);
                                    // The server receives the password as typed; only the copy
                                    // saved on the device is hashed.
                                    params.put("password", tempSenha);
                                    Map<String, Map<String, String>> params2 = new HashMap<String, Map<String, String>>();
                                    // The body nests the map under auth, giving
                                    // {"auth":{"email":...,"password":...}}.
                                    params2.put("auth", params);
                                    String resposta = conexao.post("api/v1/user_token", new Gson().toJson(params2));
                                    // Any exception from the post, this parse or the save below
                                    // lands in the catch, which reports invalid credentials.
                                    Map<String, String> temp = new Gson().fromJson(resposta, Map.class);
                                    String jwt = String.valueOf(temp.get("jwt"));
                                    Usuario usuario = new Usuario();
                                    usuario.setLogin(tempNome);
                                    usuario.setPassword(hashSenha(tempNome, tempSenha));
                                    usuario.setAuthorization(jwt);
                                    usuario.setAtualizacoes(0);
                                    // Marks the account as still updating; the splash screen sends
                                    // such a user to NewAtualizar on the next launch.
                                    usuario.setUpdating(true);
                                    usuario.save();
                                    // The same object, with the hashed password and the token, is
                                    // also kept as JSON under the user preference key.
                                    DataShared.setDataShared(NewLogin.this, "user", new Gson().toJson(usuario));

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setStatusButton(true);
                                        }
                                    });

                                    // This activity finishes after starting the update screen, so
                                    // back does not return to the login form.
                                    Intent it = new Intent(getApplicationContext(), NewAtualizar.class);
                                    startActivity(it);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setStatusButton(true);
                                        }
                                    });
                                    // handErr was created on the main thread, so its message is
                                    // handled there and may touch views and show a dialog.
                                    handErr.sendMessage(handErr.obtainMessage());
                                }
                            }
                        }).start();


                    } else {
                        functionLogado();
                    }
                } else {
                    // Already on the main thread here, so this runs at once and only re-enables
                    // the form after a validation error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setStatusButton(true);
                        }
                    });
                }
            }
        } else {
            // Any other clicked view asks for confirmation and, on Sim, ends the process with
            // System.exit.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Jaltezo")
                    .setMessage("Deseja realmente sair do sistema?")
                    .setPositiveButton("Sim",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    System.exit(0);
                                }
                            }).setNegativeButton("Cancelar", null).show();
        }
    }


    /**
     * Back hides the keyboard and shows a quit confirmation. Every key, back included, returns
     * false, and super is never called.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Jaltezo")
                    .setMessage("Deseja realmente fechar o sistema?")
                    .setPositiveButton("Sim",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    System.exit(0);
                                }
                            }).setNegativeButton("Cancelar", null).show();
        }
        else if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER)) {

            Log.e("", "teste");
        }
        return false;

    }

    /**
     * false halves the alpha of both fields, makes the button unclickable, greys it and shows
     * Aguarde...; true restores full alpha, clickability, the green color and the label Entrar.
     */
    public void setStatusButton(boolean status) {
        tilEmail.setAlpha(status?1.0f:0.5f);
        tilSenha.setAlpha(status?1.0f:0.5f);
        int color = status ? R.color.jaltezo_green : R.color.black_38;
        btnLogar.setClickable(status);
        btnLogar.setBackgroundColor(getResources().getColor(color));
        btnLogar.setText(status?"Entrar":"Aguarde...");
    }

    /**
     * Any message, whatever its content, re-enables the form and shows the invalid-credentials
     * dialog.
     */
    Handler handErr = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setStatusButton(true);
            AlertDialog alertDialog = new AlertDialog.Builder(NewLogin.this).create();
            alertDialog.setTitle("Jaltezo");
            alertDialog.setMessage("Usuário ou senha inválidos!");
            alertDialog.show();
            return;
        }
    };

}
