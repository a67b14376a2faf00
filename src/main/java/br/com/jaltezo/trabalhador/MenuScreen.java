/*
 * Base activity for screens with a side drawer: it binds the drawer toggle to a toolbar, handles
 * the drawer's menu items and the back key, and shows the exit prompt. Subclasses call
 * verificaUsuario and configMenu from onCreate, after setContentView, because both the drawer and
 * its header are looked up in the layout just set. Leaving either finishes the screen, when no
 * user is stored, or calls addAtualizacaoFromUser and resetSugarORM and then restarts the app's
 * launch activity if the reset returns true.
 */
package br.com.jaltezo.trabalhador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.financas.Financas;
import br.com.jaltezo.trabalhador.model.Usuario;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.DataShared;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import java.util.List;

/**
 * The side menu (drawer_layout, nav_view) of the start screens, NewListaSubTipoScreen and OldListaPessoasScreen:
 * sync again, the finance screen, and leaving (Sair).
 */
public abstract class MenuScreen extends AppCompatActivity {

	/**
	 * Points at the activity itself, so the anonymous listeners below can pass it wherever a
	 * Context is needed.
	 */
	Context context = this;

	/**
	 * Needs the current layout to hold drawer_layout and nav_view. When ca is null the header
	 * keeps whatever the layout gives it.
	 */
	protected void configMenu(Toolbar toolbar, Usuario ca) {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.bringToFront();
		// The finance item is visible only while Var.SHOW_FINANCEIRO is true.
		navigationView.getMenu().findItem(R.id.itemFinanceiro).setVisible(Var.SHOW_FINANCEIRO);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {

				int id = item.getItemId();

				if (id == R.id.itemAtividadePessoas) {
					// nothing to do here; the drawer is closed below
                }  else if (id == R.id.itemSincronizar) {
					// The sync screen opens only when a connection is reported; otherwise a toast
					// asks the user to connect, and nothing is started.
					if (!HttpUtils.isConnectingToInternet(context)) {
						Alert.TOAST(context,"Conecte a internet para sincronizar as atividades");
					}else {
						Intent it = new Intent(getApplication(), NewAtualizar.class);
						startActivity(it);
					}
				} else if (id == R.id.itemFinanceiro) {
					startActivity(new Intent(context, Financas.class));
				} else if (id == R.id.itemSair) {
					fecharApp();
				}
				DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
				drawer.closeDrawer(GravityCompat.START);
				// Returning false leaves the tapped item unmarked as selected in the drawer.
				return false;
			}
		});

		if (ca != null) {
			View headerView = navigationView.getHeaderView(0);
			// The header name is the login up to its first "@", e.g. "abc@host" shows "abc"; a
			// login with no "@" is shown whole.
			String usuario = ca.getLogin().split("@")[0];
			((TextView)headerView.findViewById(R.id.txtUser)).setText(usuario);
			((TextView)headerView.findViewById(R.id.txtEmail)).setText(String.valueOf(ca.getLogin()));
			((TextView)headerView.findViewById(R.id.txtVersion)).setText(Var.APP_VERSION);
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only with the drawer closed does it do the activity's
		// normal back action.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * "Cancelar" only dismisses the dialog; all the work is in the "Sair" listener.
	 */
	public void fecharApp() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Jaltezo")
				.setMessage("Deseja realmente sair do sistema?")
				.setPositiveButton("Sair",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								// With no stored user only this activity finishes, and nothing is
								// reset.
								if(JaltezoUtils.getUser(context) == null) {
									finish();
								}else	{
									Log.e("LOG", "contexto nao nulo");
									JaltezoUtils.addAtualizacaoFromUser(context,false, 0);
									// remuevo bd
									if (JaltezoUtils.resetSugarORM(context)){
										Intent i = getBaseContext().getPackageManager()
												.getLaunchIntentForPackage(getBaseContext().getPackageName());
										// CLEAR_TOP closes the screens above the launch activity
										// if it is already in the task, and NEW_TASK lets it start
										// from the application context.
										i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(i);
									}
								}
							}
						}).setNegativeButton("Cancelar", null).show();
	}

	/**
	 * A non-null ca does nothing here, so the caller's onCreate goes on as usual.
	 */
	public void verificaUsuario(Usuario ca) {
		Log.e("LOG", "verificaUsuario");
		final List<Usuario> arr = Usuario.listAll(Usuario.class);
		if(ca == null){
			if(arr.size() > 0){
				// Before finishing, the first stored Usuario is saved as JSON under "user"; with
				// no rows nothing is saved.
				DataShared.setDataShared(this, "user",new Gson().toJson(Usuario.listAll(Usuario.class).get(0)));
			}
			Log.e("LOG", "ZERANDO MAIN");
			finish();
		}
	}
}
