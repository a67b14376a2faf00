/*
 * Loads all reference data from the server into the device, one ModuleSync step after another in a
 * fixed order, on a worker thread started in onCreate. Before each step it checks the processa
 * flag and the connection, and it advances the progress bar from 5 up to 66. A failure at any
 * point closes the screen, calls JaltezoUtils.resetSugarORM and shows a toast. On success it
 * records the update and opens either the sub-type list or the people list, depending on
 * Var.subkindActivate. The back key and the options menu are disabled while this screen is open.
 */
package br.com.jaltezo.trabalhador;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.ModuleSync;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.Map;

public class NewAtualizar extends AppCompatActivity implements Runnable {
	private Context context = this;
	private TextView textInstall;
	private ProgressBar progressbar_geral;
	/**
	 * Static default text that handErr shows.
	 */
	private static String message = "Rede não encontrada";
	
	/**
	 * Created during construction on the main thread, so it handles messages there; it shows the
	 * static message as a long, centered toast with its offsets halved.
	 */
	Handler handErr = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Toast toast = Toast.makeText(NewAtualizar.this, NewAtualizar.message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
			toast.show();
		}
	};

	/**
	 * Once false, every later guard throws, and the next screen is never opened.
	 */
	private boolean processa = true;
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.atualizar);
    	progressbar_geral = (ProgressBar) findViewById(R.id.progressbar_geral);
        textInstall = (TextView) findViewById(R.id.prog_atual);
        textInstall.setText("Iniciando");
        new Thread(this).start();
    }
    
	 @Override
	 public void run() {
		
	     try{
	     	Map<String, String> headers = JaltezoUtils.getHeaders(context);
	    	runOnUiThread(new Runnable() { public void run() { textInstall.setText("Aguarde. Estamos criando um agronegócio no seu dispositivo."); } });
			
	     	// Every guard has the same pattern: it sets processa to false and throws "connection",
	     	// which the catch block turns into a fixed no-connection toast. The step order shown
	     	// here is the sync order.
	     	if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
	     	progressbar_geral.setProgress(5);
			ModuleSync.syncCategorias(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(10);
			ModuleSync.syncForms(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(15);
			ModuleSync.syncAreas(context, headers);

			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(20);
			ModuleSync.syncSubTiposAtividades(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(25);
			ModuleSync.syncActivities(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(30);
			ModuleSync.syncInsumos(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(35);
			ModuleSync.syncInstalacoes(context, headers);

			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(40);
			ModuleSync.syncLavouras(context, headers);
					
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(45);
			ModuleSync.syncMaquinas(context, headers);
	     	
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(50);
			ModuleSync.syncOutros(context, headers);
	     	
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(55);
	     	ModuleSync.syncPessoas(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(60);
			ModuleSync.syncPermissions(context, headers);
			
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(65);
			ModuleSync.syncOperationalUnits(context, headers);
	     	
			if(!processa || !HttpUtils.isConnectingToInternet(context)){
				processa = false;
				throw new Exception("connection");
			}
			progressbar_geral.setProgress(66);
			ModuleSync.syncFilterSubKind(context, headers);
			
			// Runs only after all steps have finished without an exception.
			JaltezoUtils.addAtualizacaoFromUser(context, true, 1);
			
			// The screen is finished before the next one opens, so it is not left on the back
			// stack.
			finish();
			
			System.out.println("ATUALIZAR VAI ABRIR");
			if(processa){
				startActivity(new Intent(context, Var.subkindActivate ? NewListaSubTipoScreen.class : OldListaPessoasScreen.class));
			}
	         
	     }catch(final Exception e){
	    	 Log.e("LOG", "Exception e");
	    	 Log.e("LOG", "e.getMessage(): "+e.getMessage());
	    	 runOnUiThread(new Runnable() {
	             public void run() {
	            	finish();
	            	JaltezoUtils.resetSugarORM(context);
	            	if("connection".equals(e.getMessage())){
		            	Alert.TOAST(NewAtualizar.this, "Atualização interrompida por falta de conexão");
	            	}else{
		            	Alert.TOAST(NewAtualizar.this, e.getMessage());	            		
	            	}
	             }
	          });
	     }
	 }

	/**
	 * Returning false without calling super ignores every key, including back, so the sync cannot
	 * be left halfway.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
