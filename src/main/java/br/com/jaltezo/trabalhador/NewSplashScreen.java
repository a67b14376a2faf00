/*
 * Shows a splash layout and, after Var.SPLASH_TIME_OUT, opens the screen that fits the stored
 * account and closes itself.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;

import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.List;

public class NewSplashScreen extends AppCompatActivity {

    Context context = this;
    private final Handler handler = new Handler();


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splashscreen);
	}

	@Override
	protected void onResume() {
		super.onResume();
        Log.e("LOG", "onResume SPLASH");

		// Clears any pending run so that repeated resumes schedule only one navigation.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			public void run() {
                final List<Usuario> arr = Usuario.listAll(Usuario.class);
                Log.e("LOG", "arr: " + arr.size());
                // No stored user goes to login. Otherwise only the first row is checked: one still
                // updating goes to NewAtualizar, else Var.subkindActivate picks the subtype list
                // over the older people list.
                Class<?> currentClass = arr.size() == 0 ? NewLogin.class : (arr.get(0).isUpdating() ? NewAtualizar.class : (Var.subkindActivate ? NewListaSubTipoScreen.class : OldListaPessoasScreen.class));
				Intent mainIntent = new Intent(NewSplashScreen.this, currentClass);
				startActivity(mainIntent);
				finish();
			}
		}, Var.SPLASH_TIME_OUT);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving before the timeout cancels navigation; the next onResume schedules it again.
		handler.removeCallbacksAndMessages(null);
	}
}
