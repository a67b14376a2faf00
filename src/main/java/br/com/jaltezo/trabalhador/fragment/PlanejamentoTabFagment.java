/*
 * Builds a read-only summary of one planned activity as a vertical stack of label/value cells.
 * onCreateView reads the activity from the host AtividadePlanejadaTab and resolves its subtype and
 * category, then posts a message to handOkList; onResume posts again. The handler clears the list
 * and rebuilds it in a fixed order: filled form fields, crops/machines/buildings, products with
 * volume and value lines chosen by specific_case, employed resources, custom parameters and the
 * description note. Each section queries Sugar ORM tables filtered by the activity's codigo.
 * Outside the crop/machine and notes sections, which catch exceptions, a missing referenced row
 * makes a get(0) lookup throw.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.AtividadePlanejadaTab;
import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Categorias;
import br.com.jaltezo.trabalhador.model.Forms;
import br.com.jaltezo.trabalhador.model.Instalacoes;
import br.com.jaltezo.trabalhador.model.Insumos;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.model.LavourasMaquinasAtivasAtividade;
import br.com.jaltezo.trabalhador.model.Maquinas;
import br.com.jaltezo.trabalhador.model.OriginProducts;
import br.com.jaltezo.trabalhador.model.Outros;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;
import br.com.jaltezo.trabalhador.model.SubTiposAtividades;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.List;
import java.util.Map;

public class PlanejamentoTabFagment extends Fragment implements View.OnClickListener {

	/**
	 * Inflated layout that the handler searches for lnlItens, so the handler must not run before
	 * onCreateView assigns it.
	 */
	private View rootview;
	private TabLayout tabLayout;

	/**
	 * Host activity, cast in onCreateView; it is the only source of atividadeModel.
	 */
	private AtividadePlanejadaTab activity;

	/**
	 * Models cached once in onCreateView and read on every rebuild: specific_case picks which
	 * product lines appear, and categoriasModel decides whether the origin-aware operational_unit
	 * formatting is used.
	 */
	private AtividadesLavouras atividadeModel;
	private SubTiposAtividades subAtividadesModel;
	private Categorias categoriasModel;
	private String specific_case;

	Bundle b;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootview = inflater.inflate(R.layout.atividade_pessoa_planejamento, container, false);

		// ---------- Pegando a Activity
		activity = (AtividadePlanejadaTab) getActivity();

		// The cast above throws ClassCastException if this fragment is hosted by any other
		// activity type.
		atividadeModel = activity.getAtividadeModel();
		// The subtype is looked up from the activity's sub_kind_activity, and specific_case is
		// taken from that subtype.
		subAtividadesModel = NewAtividadeAux.getSubTiposAtividades(atividadeModel.getSub_kind_activity());
		specific_case = subAtividadesModel.getSpecific_case();
		// The category depends on both the activity's kind and the subtype's activity type.
		categoriasModel = NewAtividadeAux.getCategoriaAtividade(atividadeModel.getKind_activity(), subAtividadesModel.getActivity_type());
		
		// Sending a message instead of building directly defers the build until the main looper
		// runs it, after this method has returned rootview.
		handOkList.sendMessage(handOkList.obtainMessage());
				
		return rootview;
	}

	@Override
	public void onClick(View v) {}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds on every resume; on first display this is a second build after the one queued
		// in onCreateView, which does not duplicate cells because the handler clears lnlItens
		// first.
		handOkList.sendMessage(handOkList.obtainMessage());
	}



	/**
	 * The lint warning concerns a non-static Handler holding a reference to the fragment; it is
	 * silenced here.
	 */
	@SuppressLint("HandlerLeak")
	Handler handOkList = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Despite the names, margin10 is 8dp and margin20 is 16dp; section headers use the
			// smaller padding and item rows the larger.
			int margin10 = JaltezoUtils.dpToPx(getContext(), 8);
			int margin20 = JaltezoUtils.dpToPx(getContext(), 16);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			LinearLayout lnlItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
			// Clearing first makes each rebuild replace the previous one instead of stacking a
			// second copy of every cell.
			lnlItens.removeAllViews();
			lnlItens.removeAllViewsInLayout();
			
			// Every cell is added to this white container, which is itself placed in lnlItens
			// further down.
			LinearLayout lnlItensCells = new LinearLayout(getContext());
			lnlItensCells.setOrientation(LinearLayout.VERTICAL);
			lnlItensCells.setBackgroundColor(getResources().getColor(R.color.white));
			
			// ---------- Atividades do tipo 4 ou sem tipo (-1, 0) sao buscadas juntas
			boolean is_event = (atividadeModel.getActivity_type() == 4 || atividadeModel.getActivity_type() < 1);
			
			// Appended to several queries. For example, activity type 2 yields " and activitytype
			// in (2)", while types 4, 0 or negative yield " and activitytype in (-1, 0, 4)".
			String activitytypeStr = " and activitytype " + (is_event ? "in (-1, 0, 4)" : "in (" + atividadeModel.getActivity_type() + ")");
			
			long atividadesCodigo = atividadeModel.getCodigo();
			// Form fields saved for this activity; the codigo is concatenated straight into the
			// where clause.
			List<CamposAtividade> rowsca = CamposAtividade.find(CamposAtividade.class, " atvcodigo = " + atividadesCodigo + activitytypeStr);
			for (CamposAtividade caModel : rowsca) {
				// Fields left at the placeholder "INSERIR VALOR" or left empty produce no cell.
				if ( caModel.getValue().equals("INSERIR VALOR") || caModel.getValue().equals("") ) {
					continue;
				}
				
				// The form definition gives the label; if no Forms row has this code, get(0)
				// throws and the rebuild stops.
				Forms formModel = Select.from(Forms.class).where(Condition.prop("codigo").eq(caModel.getForm())).list().get(0);
				
				// Forms with an empty label produce no cell.
				if ( !"".equals(formModel.getLabel()) ) {
					View cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);
					
					LinearLayout lnlCell = (LinearLayout) cellView.findViewById(R.id.lnlCell);
					lnlCell.setPadding(margin20, margin20, margin20, margin20);
					
					TextView txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
					txtLabel.setText(formModel.getLabel());
					
					TextView txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
					txtSubLabel.setText(caModel.getValue());
					
					// The description is shown later in its own NOTAS section instead.
					if ( !formModel.getCodigo().equals("description") ) { // Nao mostrar uma celula para a descricao
						lnlItensCells.addView(cellView);
					}
				}
					
			}
			
			// ---------- Lavoura / Máquina
			if(atividadeModel.getActivity_type() == Var.CROP_ACTIVITY || atividadeModel.getActivity_type() == Var.DAY_ACTIVITY || 
					atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY || atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY ||
					atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY) {

				// Event-type activities take rows with lavcodigo > 0 and the others rows with
				// lavcodigo 0; SQLite accepts == as equality.
				String laaSql = " atvcodigo = " + atividadeModel.getCodigo() + (is_event ? " and lavcodigo > 0" : " and lavcodigo == 0");
				List<LavourasMaquinasAtivasAtividade> lstLaa = LavourasMaquinasAtivasAtividade.find(LavourasMaquinasAtivasAtividade.class, laaSql);

				// Debug logging at error level of the row count and of each row as JSON.
				Log.e("LOG", "lstLaa PLAN: " + lstLaa.size());

				for (LavourasMaquinasAtivasAtividade laaModel : lstLaa) {
					Log.e("LOG", "laa: " + new Gson().toJson(laaModel));
					
					View cellLavMquView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

					LinearLayout lnlCell = (LinearLayout) cellLavMquView.findViewById(R.id.lnlCell);
					lnlCell.setPadding(margin20, margin20, margin20, margin20);

					TextView txtLabel = (TextView) cellLavMquView.findViewById(R.id.txtLabel);
					TextView txtSubLabel = (TextView) cellLavMquView.findViewById(R.id.txtSubLabel);

					// Any lookup failure below, including an empty result at get(0), shows "Item
					// Não Encontrado" with "0.0" instead of aborting the rebuild.
					try {
						// ---------- Maquina ou Instalcao
						if (atividadeModel.getActivity_type() == Var.MACHINE_ACTIVITY) {
							long maq_codigo = laaModel.getMaq_codigo();
							String msql = " codigo = " + maq_codigo;

							// Machine and building rows show only a name; the sublabel is cleared.
							Maquinas mqModel = Maquinas.find(Maquinas.class, msql).get(0);
							txtLabel.setText(mqModel.getName());
							txtSubLabel.setText("");

						} else if (atividadeModel.getActivity_type() == Var.BUILDING_ACTIVITY) {
							long blt_codigo = laaModel.getBld_codigo();
							String bsql = " codigo = " + blt_codigo;

							Instalacoes bltModel = Instalacoes.find(Instalacoes.class, bsql).get(0);
							txtLabel.setText(bltModel.getName());
							txtSubLabel.setText("");

						} else { // ---------- Lavoras
							long lav_codigo = laaModel.getLav_codigo();
							String sql = " codigo = " + lav_codigo;

							Lavouras lModel = Lavouras.find(Lavouras.class, sql).get(0);
							txtLabel.setText(lModel.getName());
							// Crop rows show the worked area from the link row followed by the
							// crop's unit.
							txtSubLabel.setText(br.com.jaltezo.trabalhador.utils.FloatUtils.formatDecimal(laaModel.getHa()) + " " + lModel.getUnit());
						}
					} catch (Exception e) {
						txtLabel.setText("Item Não Encontrado");
						txtSubLabel.setText("0.0");					
					}
					
					
					lnlItensCells.addView(cellLavMquView);
					
				}
				
			}
			
			// ---------- Produtos
			long atvCod = atividadeModel.getCodigo();
			// Only rows with atvpdestino 0 and destroy 0 are read, using the same activity type
			// filter as the form fields.
			String sql = " atvpdestino = 0 and atvcodigo = " + atvCod + activitytypeStr + " and destroy = 0";
			// Loaded newest-first by atvpcodigo; this order is kept unless the check below reloads
			// it.
			List<AtividadeProdutos> rowsAtvp = AtividadeProdutos.find(AtividadeProdutos.class, sql + " order by atvpcodigo desc");
			
			// For operational activities the first (highest atvpcodigo) row's product decides the
			// order; a missing product makes get(0) throw.
			if(!rowsAtvp.isEmpty() && atividadeModel.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
				// ---------- Caso seja produto final
				long atvc = rowsAtvp.get(0).getProd_codigo();
	  			Products p = Products.find(Products.class, " codigo = " + atvc).get(0);

	  			if (p.isProd_final()) {
	  				// A final product reloads the same query in ascending order, so the rows
	  				// appear oldest-first.
	  				rowsAtvp = AtividadeProdutos.find(AtividadeProdutos.class, sql + " order by atvpcodigo asc");
	  			}
			}
			
			// ---------- Informacoes adicionais
			if( rowsAtvp.size() > 0 ){
				//  Informacoes adicionais						
				View cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

				LinearLayout lnlCell = (LinearLayout) cellView.findViewById(R.id.lnlCell);
				// The section header uses the smaller padding.
				lnlCell.setPadding(margin10, margin10, margin10, margin10);

				TextView txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
				// Header cells hide the sublabel and center the title.
				txtSubLabel.setVisibility(View.GONE); 				
				
				TextView txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
				txtLabel.setText("INFORMAÇÕES ADICIONAIS");
				txtLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
				
				// The light background sets header cells apart from the white item rows.
				cellView.setBackgroundColor(Color.parseColor("#F5F9F8"));					
				lnlItensCells.addView(cellView);
			
				// ---------- Produções
				cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);
				((TextView) cellView.findViewById(R.id.txtLabel)).setText("Produções");
				
				// Names of the activity's linked crops/machines are joined into one string.
				List<Map<String, Object>> rowsLavMaq = NewAtividadeAux.getLavourasMaquinasAtivasAtividade(atividadeModel);
				String label = "";
				
				for (Map<String, Object> map : rowsLavMaq) {
					label += ", " + map.get("name");
				}
				
				TextView txtSubLabel0 = ((TextView) cellView.findViewById(R.id.txtSubLabel));
										
				if (rowsLavMaq.isEmpty()) {
					txtSubLabel0.setText("");					
				} else {						
					// The label starts with ", ", so substring(1) drops only the comma; names A
					// and B give " A, B".
					txtSubLabel0.setText(label.substring(1));					
				}
				
				// Area unit for this activity, used in the per-area "Volume Unitário" lines.
				String unidadeMedidaHa = JaltezoUtils.getUnidadeMedidaHa(atividadeModel.getCodigo());
				
				for (AtividadeProdutos atvp : rowsAtvp) {
					cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);
					
					((LinearLayout) cellView.findViewById(R.id.lnlCell)).setPadding(margin20, margin20, margin20, margin20);

					txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
					txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
					
					// Product looked up per row; get(0) throws if the product is missing.
					Products p = Select.from(Products.class).where(Condition.prop("codigo").eq(atvp.getProd_codigo())).list().get(0);
					txtLabel.setText(p.getName());

					// Reset per product so each row's sublabel holds only its own lines.
					label = "";
						
					// The operational_unit category uses origin-aware formatting; every other
					// category uses the simpler branch further down.
					if (categoriasModel.getValue().equals("operational_unit")) {	
						// An origin row matches OriginProducts by prodcodigo, any other by
						// originid; for product 7 as origin the clause is "prodcodigo = 7". Only
						// the first match is used.
						String originSql = (atvp.isOrigin() ? "prodcodigo" : "originid") + " = " + atvp.getProd_codigo(); 
						
						List<OriginProducts> rowsOp = OriginProducts.find(OriginProducts.class, originSql);
						
						OriginProducts oModel = null;
						
						if (!rowsOp.isEmpty()) {
							oModel = rowsOp.get(0);
						}							
						
						// An origin row without an OriginProducts match has no rate line.
						if (atvp.isOrigin() && oModel != null) {
							// The rate line shows the row's size under the origin rate's name.
							label += oModel.getRate_name() + ": " + FloatUtils.formatDecimal(atvp.getSize()) + "\n";							
						}
						
						// ---------- Caso seja produto final
						if ( p.isProd_final() ) {
							// For final products specific_case decides which volume and value
							// lines are added; any other case adds nothing here.
							if (specific_case.equals("productivity") || specific_case.equals("productivity_2")) {
								// Volume Total: 00 UN \n Volume Unitário: 00 UN/ha
			
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + p.getUnit() + "\n";
								label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + p.getUnit() + '/' + unidadeMedidaHa + "\n";
								
							} else if (specific_case.equals("commercialization")) {
								// Volume Unitário: 00,00 \n Volume Total: 00,00 \n Valor Unitário: 00,00 \n Valor Total: 00,00
								if (oModel == null) {
									// The unit volume is shown only without an origin match,
									// because with a match the rate line above already shows the
									// same size value.
									label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getSize()) + " " + p.getUnit() + "\n";									
								}
								
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getSold_amount()) + " " + p.getUnit() + "\n";
								// Money values go through formataMoeda and are shown per product
								// unit.
								label += "Valor Unitário: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + '/' + p.getUnit() + "\n";
								label += "Valor Total: " + FloatUtils.formataMoeda(atvp.getTotal_value()) + "\n";
								
							} else if (specific_case.equals("storing")) {
								// Volume Total: 00
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getStored_amount()) + "\n";
								
							} else if (specific_case.equals("buy")) {
								// Same rule as in commercialization: the size line is skipped when
								// the rate line already showed it.
								if (oModel == null) {
									label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getSize()) + " " + p.getUnit() + "\n";
								}
								
								// Buying uses getAmount for the total, where commercialization
								// uses getSold_amount.
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getAmount()) + " " + p.getUnit() + "\n";
								label += "Valor Unitário: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + '/' + p.getUnit() + "\n";
								label += "Valor Total: " + FloatUtils.formataMoeda(atvp.getTotal_value()) + "\n";
								
							} else if (specific_case.equals("monitoring") || specific_case.equals("lost")) {
								// Volume Total: 00 UN
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getAmount()) + " " + p.getUnit() + "\n";
								
							}
							
						} else if ( p.isProd_final() == false && atvp.isOrigin() ) {
							// Caso não seja um produto final, cai neste if
							label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + p.getUnit() + "\n";
							// A non-final origin product shows production and productivity per
							// area unit.
							label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + p.getUnit() + '/' + unidadeMedidaHa + "\n";
							
						} else if ( atvp.isOrigin() == false ) {
							// Caso não seja um registro de origem, cai neste if
							if ( rowsOp.isEmpty() ) {
								// With no origin match the unit volume uses the product's own
								// unit.
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + p.getUnit() + "\n";
								label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + p.getUnit() + "\n";
								
							} else {
								label += "Volume Total: " + FloatUtils.formatDecimal(atvp.getProduction()) + " " + p.getUnit() + "\n";
								// With a match, oModel is non-null here and its unit replaces the
								// product's.
								label += "Volume Unitário: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + oModel.getUnit() + "\n";
								
							}
						}
						
					} else {
						// ---------- Demais categorias
						if (specific_case.equals("storing")) {
							// Storing shows the stored amount for any product type in these
							// categories.
							label += "Quantidade armazenada: " + FloatUtils.formatDecimal(atvp.getStored_amount()) + " " + p.getUnit();

						} else {
							// Debug print of the row type to standard output.
							System.out.println("atvp.getAtvp_tipo(): " + atvp.getAtvp_tipo());
							
							// Rows typed PRODUTIVIDADE get labelled lines; other rows show bare
							// numbers. A specific_case other than those tested leaves the sublabel
							// empty.
							if (atvp.getAtvp_tipo().equals("PRODUTIVIDADE")) {
								if (specific_case.equals("productivity")) { 
									// Here the area unit is the fixed text "ha", not
									// unidadeMedidaHa.
									label += "Produtividade: " + FloatUtils.formatDecimal(atvp.getProductivity()) + " " + p.getUnit() + " / " + "ha";
																				
								} else if (specific_case.equals("commercialization")) {
									label += "Valor em R$: " + FloatUtils.formataMoeda(atvp.getUnit_value()) + " R$ / " + p.getUnit() + "\n";
									label += "Quantidade Vendida: " + FloatUtils.formatDecimal(atvp.getSold_amount()) + " " + p.getUnit() + "\n";
								}

							} else {
								if (specific_case.equals("productivity")) {
									label += FloatUtils.formatDecimal(atvp.getProductivity()) + " " + p.getUnit();

								} else if (specific_case.equals("commercialization")) {
									label += FloatUtils.formataMoeda(atvp.getUnit_value()) + "\n";
									label += FloatUtils.formatDecimal(atvp.getSold_amount()) + " " + p.getUnit() + "\n";

								}
							}
						}
					}

					txtSubLabel.setText(label);
					
					lnlItensCells.addView(cellView);
					
				}
				
			}
			
			// ---------- Recursos
			long atvcodigo = atividadeModel.getCodigo();
			int activity_type = atividadeModel.getActivity_type();
			// Unlike activitytypeStr, resources must match the activity type exactly, so an
			// event-type activity does not pick up rows stored under -1, 0 or 4 together.
			String sqlRecursos = " atvcodigo = " + atvcodigo + " and activitytype = " + activity_type;
			
			List<RecursosAtividade> rows = RecursosAtividade.find(RecursosAtividade.class, sqlRecursos);
			
			if (rows.size() > 0) {
				// Recursos Empregados						
				View cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

				LinearLayout lnlCell = (LinearLayout) cellView.findViewById(R.id.lnlCell);
				// Header cell for the resources section, built only when at least one resource row
				// exists.
				lnlCell.setPadding(margin10, margin10, margin10, margin10);

				TextView txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
				txtSubLabel.setVisibility(View.GONE); 				
				
				TextView txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
				txtLabel.setText("RECURSOS EMPREGADOS");
				txtLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
				
				cellView.setBackgroundColor(Color.parseColor("#F5F9F8"));					
				lnlItensCells.addView(cellView);
				
				for (RecursosAtividade recurso : rows) {
					cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

					lnlCell = (LinearLayout) cellView.findViewById(R.id.lnlCell);
					lnlCell.setPadding(margin20, margin20, margin20, margin20);

					txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
					txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
					
					// The resource kind picks which table supplies the name; an unmatched kind
					// leaves the layout's default label text.
					String reca_tipo = recurso.getReca_tipo();
					long reca_recursocodigo = recurso.getReca_recursocodigo();
					
					// Pessoa
					if (reca_tipo.equals("people")) {
						// Each branch throws at get(0) if the referenced record is missing.
						Pessoas model = Pessoas.find(Pessoas.class, " codigo = " + reca_recursocodigo).get(0);
						txtLabel.setText(model.getName());							
					// 	Insumo
					} else if (reca_tipo.equals("supplies")) {
						Insumos model = Insumos.find(Insumos.class, " codigo = " + reca_recursocodigo).get(0);
						txtLabel.setText(model.getName());
					// 	Maquina
					} else if (reca_tipo.equals("machinery")) {
						Maquinas model = Maquinas.find(Maquinas.class, " codigo = " + reca_recursocodigo).get(0);
						txtLabel.setText(model.getName());	
					// 	Instacalacao
					} else if (reca_tipo.equals("buildings")) {
						Instalacoes model = Instalacoes.find(Instalacoes.class, " codigo = " + reca_recursocodigo).get(0);
						txtLabel.setText(model.getName());
					} else if (reca_tipo.equals("others")) {
						Outros model = Outros.find(Outros.class, " codigo = " + reca_recursocodigo).get(0);
						txtLabel.setText(model.getName());						
						
					}
					
					String label;
					
					// Value type "D" shows a start - end pair from hrinicio and hrfim; any other
					// type shows the single total value.
					if (recurso.getReca_tipovalor().equals("D")) {
						if (recurso.getReca_tipo() == null) {
							label = recurso.getReca_hrinicio() + " - " + recurso.getReca_hrfim();
							
						} else {						
							String tipo = recurso.getReca_tipo();
							
							// People show the raw time strings, supplies show numbers with the
							// supply's unit, buildings show numbers suffixed with h, and any other
							// kind plain numbers.
							switch (tipo) {
							case "people":
								label = recurso.getReca_hrinicio() + " - " + recurso.getReca_hrfim();
								break;
							case "supplies":
								Insumos model = Select.from(Insumos.class).where(Condition.prop("codigo").eq(recurso.getReca_recursocodigo())).list().get(0);
								// unFormatDecimal then formatDecimal turns the stored text into a
								// number and back, so the display follows formatDecimal's
								// formatting.
								label = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) + " - " + 
										FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim())) + " " + model.getUnit();
								break;
							case "buildings":
								Instalacoes model0 = Select.from(Instalacoes.class).where(Condition.prop("codigo").eq(recurso.getReca_recursocodigo())).list().get(0);
								label = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) + "h - " + 
										FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim())) + "h";
								break;
								
							default:
								label = FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrinicio())) + " - " + FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_hrfim()));
								break;
							}
						}
						
					} else {
						// A null or empty total is shown as 0 with the unit instead of being
						// parsed.
						String valor = recurso.getReca_valortotal();
						
						if (recurso.getReca_tipo().equals("supplies")) {
							Insumos model = Select.from(Insumos.class).where(Condition.prop("codigo").eq(recurso.getReca_recursocodigo())).list().get(0);
							
							// Supplies and others are shown in their own record's unit.
							label = valor == null || valor.length() == 0 ? "0" + " " + model.getUnit() :
									FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_valortotal())) + " " + model.getUnit();
						} else if (recurso.getReca_tipo().equals("others")) {
							Outros model = Select.from(Outros.class).where(Condition.prop("codigo").eq(recurso.getReca_recursocodigo())).list().get(0);
							
							label = valor == null || valor.length() == 0 ? "0" + " " + model.getUnit() :
									FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_valortotal())) + " " + model.getUnit();
						} else {
							// Every other kind is shown in hours; an empty total gives "0 h".
							label = valor == null || valor.length() == 0 ? "0" + " h" :
									FloatUtils.formatDecimal(FloatUtils.unFormatDecimal(recurso.getReca_valortotal())) + " h";
						}
					}
					
					txtSubLabel.setText(label);	
															
					lnlItensCells.addView(cellView);
				}
				
			}
			
			// Cells added to lnlItensCells after this call still appear, because the container
			// itself is what lnlItens holds.
			lnlItens.addView( lnlItensCells, JaltezoUtils.setMargin(getContext(), margin10, margin10, margin10 , 0) );

			// ---------- Adiciona os Parametros customizaveis nas Anotacoes da Atividades
			long paramsCodigo = atividadeModel.getCodigo();
			
			// Custom parameters are filtered by the activity code only, with no activity type
			// filter.
			List<AtividadeParametrosCustomizaveis> rowsParam = AtividadeParametrosCustomizaveis
					.find(AtividadeParametrosCustomizaveis.class, "atvcodigo = " + paramsCodigo);

			if (!rowsParam.isEmpty()) {
				// Parametros Customizaveis
				View cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

				LinearLayout lnlCell = (LinearLayout) cellView.findViewById(R.id.lnlCell);
				lnlCell.setPadding(margin10, margin10, margin10, margin10);

				TextView txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
				txtSubLabel.setVisibility(View.GONE); 				
				
				TextView txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
				txtLabel.setText("PARAMETROS CUSTOMIZÁVEIS");
				txtLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
				
				cellView.setBackgroundColor(Color.parseColor("#F5F9F8"));					
				lnlItensCells.addView(cellView);

				for (AtividadeParametrosCustomizaveis atividadeParam : rowsParam) {	
					long param_codigo = atividadeParam.getParam_codigo();
					
					List<ParametrosCustomizavel> rowsP = ParametrosCustomizavel.find(ParametrosCustomizavel.class,
							" codigo = " + param_codigo);
					
					// The parameter definition supplies name and unit; get(0) throws if it is
					// missing.
					ParametrosCustomizavel pModel = rowsP.get(0);
					// The stored value is shown as text followed by the parameter's unit.
					String msg = atividadeParam.getValue() + " " + pModel.getUnit();
											
					cellView = inflater.inflate(R.layout.atividadeplanejada_cell, null);

					LinearLayout lnlCell0 = (LinearLayout) cellView.findViewById(R.id.lnlCell);
					lnlCell0.setPadding(margin20, margin20, margin20, margin20);

					txtLabel = (TextView) cellView.findViewById(R.id.txtLabel);
					txtSubLabel = (TextView) cellView.findViewById(R.id.txtSubLabel);
					
					txtLabel.setText(pModel.getName());
					txtSubLabel.setText(msg);					
																			
					lnlItensCells.addView(cellView);
				}
			}
			
			// ---------- Anotacoes
			View cellViewAnot_0 = inflater.inflate(R.layout.atividadeplanejada_cell, null);

			// The NOTAS header is built first but added only after a description is found.
			LinearLayout lnlCell = (LinearLayout) cellViewAnot_0.findViewById(R.id.lnlCell);
			lnlCell.setPadding(margin10, margin10, margin10, margin10);

			TextView txtSubLabel = (TextView) cellViewAnot_0.findViewById(R.id.txtSubLabel);
			txtSubLabel.setVisibility(View.GONE); 				
			
			TextView txtLabel = (TextView) cellViewAnot_0.findViewById(R.id.txtLabel);
			txtLabel.setText("NOTAS");
			txtLabel.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			
			cellViewAnot_0.setBackgroundColor(Color.parseColor("#F5F9F8"));					
			
			View cellViewAnot_1 = inflater.inflate(R.layout.atividadeplanejada_cell, null);

			lnlCell = (LinearLayout) cellViewAnot_1.findViewById(R.id.lnlCell);
			// The note body keeps only the title text, which will hold the description.
			lnlCell.setPadding(margin20, margin20, margin20, margin20);

			txtSubLabel = (TextView) cellViewAnot_1.findViewById(R.id.txtSubLabel);
			txtSubLabel.setVisibility(View.GONE); 				
			
			txtLabel = (TextView) cellViewAnot_1.findViewById(R.id.txtLabel);
			
			try {
				long descricaoCodigo = atividadeModel.getCodigo();

				// Fetches the description field that the form-field loop left out.
				String sqlCa = " atvcodigo = " + descricaoCodigo + activitytypeStr + " and form = 'description'";
				List<CamposAtividade> rowsDec = CamposAtividade.find(CamposAtividade.class, sqlCa);
				// With no description row get(0) throws, the catch below runs, and neither notes
				// cell is added.
				final CamposAtividade caDescricao = rowsDec.get(0);
				
				txtLabel.setText(caDescricao.getValue());
				
				// Header goes before body, so both notes cells end up last in the list.
				lnlItensCells.addView(cellViewAnot_0);
				lnlItensCells.addView(cellViewAnot_1);

			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	};
	
}
