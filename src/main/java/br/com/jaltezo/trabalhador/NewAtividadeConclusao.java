/*
 * Shows one farm activity passed in as JSON, lets the user finish, delete or discard it, and saves
 * it as closed either offline or through a server sync. onCreate decodes the activity and looks up
 * its sub-type and category. onResume builds a fresh ModuleList and, only when the "new" extra is
 * true, runs configNewActivity once to give the activity a code, an owner, the selected items and
 * its form fields. finalizarAtividade chooses between saveOffActivity and run on a worker thread.
 * run shows a progress dialog, syncs the activity and its child activities, and reports failures
 * through handErr on the main thread.
 */
package br.com.jaltezo.trabalhador;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.auxiliares.Auxiliar;
import br.com.jaltezo.trabalhador.conclusao.ModuleList;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Forms;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.AtualizeActivities;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.TempUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewAtividadeConclusao extends AppCompatActivity implements Runnable {

	/**
	 * The activity itself, kept as a field so the anonymous listeners and the helpers below can
	 * use it.
	 */
	private Context context = this;
	
	public Auxiliar aux;
	
	public TempUtils tempUtils;
	
	public ModuleList moduleList;
	
	public View v;
	
	private Bundle extras = new Bundle();
	
	private Gson gson = new Gson();

	private SubTiposAtividades subAtividadesModel;
	
	private Categorias categoriasModel;
	
	private AtividadesLavouras atividadeModel;
	
	private List<Map<String, Object>> lstLavourasMaquinas = new ArrayList<Map<String, Object>>();
	
	private Toolbar toolbar;
	
	private ProgressDialog progress;
	
	/**
	 * Bound to the main looper so the worker thread in run can post errors here; msg.obj is shown
	 * as dialog text, the first button is hidden and the second becomes an OK that closes the
	 * dialog.
	 */
	Handler handErr = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			View v = AlertDialogManager.showAlertDialogOptions(NewAtividadeConclusao.this, true, true, String.valueOf(msg.obj));
			v.findViewById(R.id.btn1).setVisibility(View.GONE);
			Button btn2 = (Button) v.findViewById(R.id.btn2);
			btn2.setText("OK");
			btn2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialogManager.hideDialog();
				}
			});	
		}
	};
	
	/**
	 * The returned listener closes the keyboard for the given view, not the clicked one, and then
	 * dismisses the current dialog.
	 */
	public OnClickListener clickCancelar(final View view){
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				JaltezoUtils.closeKeyboard(context, view);	
				AlertDialogManager.dismissDialog();
			}
		};
	}
	
	/**
	 * super is skipped for the back key, so the default back handling does not run here; the
	 * repeat-count check means a held key asks to discard only once.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
		if(event.getRepeatCount() == 0){
			aux.descartarAtividade(context, atividadeModel);
		}
		return false;
	}
	
	/**
	 * Any item other than confirm or delete, including the home/up arrow, is treated as discard.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.btnOk){
			aux.preFinAtividade(context, atividadeModel);
		}else if(item.getItemId() == R.id.btnDelete){
			aux.preDeleteAtividade(context, atividadeModel);
		}else{
			aux.descartarAtividade(context, atividadeModel);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// An activity still marked NEW gets the menu_check_back layout; any other state gets
		// menu_check.
		int layout = R.menu.menu_check;
		if(atividadeModel.getUpdated() == Var.NEW){
			layout = R.menu.menu_check_back;
		}
        getMenuInflater().inflate(layout, menu);
        return true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pessoa_atividade_conclusao);
		
		v = this.getWindow().getDecorView().getRootView();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		findViewById(R.id.rllProgress).setVisibility(View.GONE);
		
		extras = getIntent().getExtras();
		// The intent must carry "atividade". The sub-type is looked up first because the category
		// lookup needs the sub-type's activity type.
		atividadeModel = gson.fromJson(extras.getString("atividade"), AtividadesLavouras.class);
		subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(atividadeModel.getSub_kind_activity());
		categoriasModel = NewAtividadeAux.getCategoriaAtividade(atividadeModel.getKind_activity(), subAtividadesModel.getActivity_type());
		aux = new Auxiliar(context, v, atividadeModel);
		
		// History is configured for every activity not marked NEW (discard puts it back).
		if(atividadeModel.getUpdated() != Var.NEW){
			tempUtils = new TempUtils(context);
			tempUtils.configAtividadeHistorico(atividadeModel);
		}
		
		// The totals panel appears only for activities that are not a prevision.
		if(!atividadeModel.isPrevision()){
			findViewById(R.id.frmTotais).setVisibility(View.VISIBLE);
		}
		
		ImageView img = (ImageView) findViewById(R.id.imgPerson);
		img.setBackground(getResources().getDrawable(R.mipmap.ic_people));
		
		TextView title = (TextView) toolbar.findViewById(R.id.toolbarTitle);
		TextView subtitle = (TextView) toolbar.findViewById(R.id.toolbarSubTitle);
		title.setText(subAtividadesModel.getName());
		subtitle.setText(DateUtilsGlass.formatDateExtenso(atividadeModel.getAt()));

		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
		// Zero scroll flags keep the toolbar fixed instead of scrolling away with the content.
		params.setScrollFlags(0);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		FloatingActionButton fabSettings = (FloatingActionButton) findViewById(R.id.fabSettings);
		// Resets the dialog step, closes any open dialog and posts an empty message to
		// NewRecursoAux.handChargeRegistros.
		fabSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialogManager.setPasso(0);
				AlertDialogManager.dismissDialog();
				NewRecursoAux.handChargeRegistros.sendMessage(NewRecursoAux.handChargeRegistros.obtainMessage());
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new ModuleList is built on every resume, so the lists always reflect the activity's
		// current saved data.
		moduleList = new ModuleList(context, v, atividadeModel);
		moduleList.carregaDados();
		moduleList.processaLista();
		// The flag is cleared in both the local extras and the intent, and the updated activity
		// JSON is written back, so a later resume or recreation reloads the saved activity instead
		// of creating it again.
		if(extras.getBoolean("new")){
			extras.putBoolean("new", false);
			getIntent().putExtra("new", false);
			configNewActivity();
			getIntent().putExtra("atividade", gson.toJson(atividadeModel));
			moduleList.restart();
			moduleList.carregaDados();
			moduleList.processaLista();
		}else{
			// "--" stays visible when NewAtividadeAux.userActivity finds no person for the
			// activity.
			TextView txtPersonName = ((TextView) findViewById(R.id.txtPersonName));
			txtPersonName.setText("--");
			TextView txtPersonJob = ((TextView) findViewById(R.id.txtPersonJob));
			txtPersonJob.setText("--");
			Pessoas p = NewAtividadeAux.userActivity(atividadeModel);
			if(p != null){
				txtPersonName.setText(p.getName());
				txtPersonJob.setText(p.getJob());
			}
			lstLavourasMaquinas = NewAtividadeAux.getLavourasMaquinasAtivasAtividade(atividadeModel);
		}
	}

	/**
	 * Sets up a new activity from the "pessoa" and "selecionados" extras; the activity must be
	 * saved with its new code before the fields below are created, because each field stores that
	 * code.
	 */
	public void configNewActivity(){
		String kind_activity = "";
		String case_field = "";
		
		Pessoas personModel = gson.fromJson(extras.getString("pessoa"), Pessoas.class);
		((TextView) findViewById(R.id.txtPersonName)).setText(personModel.getName());
		((TextView) findViewById(R.id.txtPersonJob)).setText(personModel.getJob());
		
		// The code is the current time in milliseconds.
		atividadeModel.setCodigo(new Date().getTime());
		atividadeModel.setResource_adm(personModel.getCodigo());
		atividadeModel.save();
		
		kind_activity = categoriasModel.getValue();
		case_field = subAtividadesModel.getSpecific_case();
		

		// Gson decodes this into a raw ArrayList, so each selected item arrives as a map of its
		// JSON fields.
		List<Map<String, Object>> lavourasSelecionadas = gson.fromJson(extras.getString("selecionados"), ArrayList.class);
		aux.saveLavourasSelecionadas(lavourasSelecionadas);
		
		StringBuilder wh = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// Starting with "1=1" lets every condition be appended with " and". For example, an
		// "operational_unit" category with code 7 on a crop activity gives " 1=1 and kindid = 7
		// and form = ?" with args holding the sub-type's specific case.
		wh.append(" 1=1");
		if(kind_activity.equals("operational_unit")){
			wh.append(" and kindid = "+categoriasModel.getCodigo());
		}else{
			wh.append(" and category = ?");
			args.add(String.valueOf(subAtividadesModel.getActivity_type()));
		}
		if(atividadeModel.getActivity_type() == Var.CROP_ACTIVITY || atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY){
			wh.append(" and form = ?");
			args.add(String.valueOf(case_field));
		}

		List<Forms> lstForms = Forms.find(Forms.class, wh.toString(), args.toArray(new String[args.size()]));
		if(lstForms.size() > 0){
			// Each matching form gets one saved field: date forms start with the activity's
			// formatted date, the "description" form starts empty, and every other form starts
			// with "INSERIR VALOR".
			for(Forms f : lstForms){
				String type = f.getType();
				String val = "INSERIR VALOR";
				if(type.equals("date")){
					val = DateUtilsGlass.formatDate(atividadeModel.getAt());
				}else if(f.getCodigo().equals("description")){
					val = "";
				}
				CamposAtividade field = new CamposAtividade();
				field.setCmpa_codigo(new Date().getTime());
				field.setForm(f.getCodigo());
				field.setAtv_codigo(atividadeModel.getCodigo());
				field.setActivity_type(atividadeModel.getActivity_type());
				field.setValue(val);
				field.save();
			}
		}
		
		NewAtividadeAux.addRecursoUserActivity(atividadeModel, personModel);
		
		
		moduleList.carregaDados();
		moduleList.processaLista();
	}
	
	public void finalizarAtividade(){
		boolean connect = HttpUtils.permissionConnect(this);
		
		// A non-prevision child activity whose parent is still NEW is forced offline, whatever
		// permissionConnect returned.
		if(!atividadeModel.isPrevision() && atividadeModel.getAtvpai_codigo() > 0){
			long codigo = atividadeModel.getAtvpai_codigo();
			
			try{
				// If no parent matches by codigo, get(0) throws and the parent is searched again
				// by externcode.
				List<AtividadesLavouras> pai = AtividadesLavouras.find(AtividadesLavouras.class, " codigo = "+codigo);
				if(pai.get(0).getUpdated() == Var.NEW){
					connect = false;
				}
			} catch(Exception e){
				List<AtividadesLavouras> lst = AtividadesLavouras.find(AtividadesLavouras.class, " externcode = "+codigo);
				if(!lst.isEmpty() && lst.get(0).getUpdated() == Var.NEW){
					connect = false;
				}
			}
		}
		
		if(!connect){
			saveOffActivity();
		}else{
			new Thread(this).start();
		}
	}
	
	/**
	 * Runs on the worker thread started by finalizarAtividade.
	 */
	@Override
	public void run() {
		String err = "";
		
		try {
			if(Looper.myLooper() == null){
				Looper.prepare();
			}
			
			
			// Work passed to runOnUiThread runs in order, so the dismiss calls posted later always
			// run after this dialog has been created and shown.
			runOnUiThread(new Runnable() {
				public void run() {
					progress = new ProgressDialog(NewAtividadeConclusao.this, R.style.dialogWindow);
					View v = LayoutInflater.from(context).inflate(R.layout.alert, null);
					progress.setCustomTitle(v);
					progress.setMessage("Carregando. Por favor aguarde...");
					progress.setProgress(0);
					progress.setMax(100);
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    	progress.setIndeterminate(false);
			    	progress.setCancelable(false);
					progress.setCanceledOnTouchOutside(false);
					progress.show();
				}
		     });
			
			// NEW stays NEW and any other state becomes UPDATE. The activity is closed and
			// saved before syncing, so a failed sync still leaves it closed locally.
			atividadeModel.setUpdated(atividadeModel.getUpdated() == Var.NEW ? Var.NEW : Var.UPDATE);
			atividadeModel.setClosed(true);
			atividadeModel.save();
			
			// The returned map carries a Boolean "success", plus "newid" on success or "error" on
			// failure.
			Map<String, Object> maptask = AtualizeActivities.syncActivity(this, atividadeModel);
			if((Boolean) maptask.get("success")){
				// Parsing through a double accepts both "123" and "123.0" and gives 123.
				long atvpai = (long) Double.parseDouble(String.valueOf(maptask.get("newid")));
				// For a synced prevision, every local activity of the same type whose parent is
				// the new server id and whose state is not UPDATED is synced in codigo order; the
				// results of these calls are ignored.
				if(atividadeModel.isPrevision() && atvpai > 0){
					int upd = Var.UPDATED;
					int activitytype = atividadeModel.getActivity_type();
					String wh = " updated != "+upd+" and atvpaicodigo = "+atvpai+" and activitytype = "+activitytype+" order by codigo";
					List<AtividadesLavouras> lst2 = AtividadesLavouras.find(AtividadesLavouras.class, wh);
					if(lst2.size() > 0){
						for(AtividadesLavouras filha : lst2){
							AtualizeActivities.syncActivity(this, filha);
						}
					}
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						finish();
					}
			     });
			}else{
				// On failure the screen stays open and the error text is shown in the handErr
				// dialog.
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
					}
			     });
				err = String.valueOf(maptask.get("error"));
				handErr.sendMessage(JaltezoUtils.sendMessage(err));
			}
		} 
		catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					progress.dismiss();
				}
		     });
			// Any exception is shown as "Mensagem 07 e: " followed by the exception's text.
			err = "Mensagem 07 e: "+e.toString();
			handErr.sendMessage(JaltezoUtils.sendMessage(err));
		}
	}
	
	/**
	 * Applies the same state change as run, keeping NEW and setting anything else to UPDATE, then
	 * closes the screen without any network call.
	 */
	public void saveOffActivity(){
		atividadeModel.setUpdated(atividadeModel.getUpdated() == Var.NEW ? Var.NEW : Var.UPDATE);
		atividadeModel.setClosed(true);
		atividadeModel.save();
		
		finish();
	}
	
	
}
