/*
 * Renders resource movements as financial rows. Each row shows counterparty and payment type, a
 * signed colored amount, an installment counter, descriptions and errors, a per-day date header
 * and a status bar with an icon. getView reuses row views through a ViewHolderItem stored as the
 * view tag, so each step resets the visibility, text or padding it may change. For every row it
 * also runs several database lookups through the models' static find: the linked Movimentacao, the
 * counterparty, the sibling installments and, for realized items, the mandatory record. The list
 * passed to the constructor is shared with the caller; refresh rewrites it in place.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.ContraPartes;
import br.com.jaltezo.trabalhador.model.Movimentacao;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.FloatUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.Date;
import java.util.List;

public class FinancasContasAdapter extends BaseAdapter {


	private Context context;
	/**
	 * Backing list, shared with the caller. getView also reads the element before the current one
	 * to decide on date headers.
	 */
	private List<MovimentacaoRecursos> aaData;
	/**
	 * Turns on the per-day date header logic in getView. No code here changes it, so headers are
	 * always computed.
	 */
	private boolean showSeparator = true;


	public FinancasContasAdapter(Context context, List<MovimentacaoRecursos> aaData) {
		super();
		this.context = context;
		this.aaData = aaData;


	}

	/**
	 * Caches a row's child views so a recycled row skips findViewById. Each field maps to one id
	 * in R.layout.contas_cell.
	 */
	public static class ViewHolderItem {

		public  View divider70;
		public  View divider100;
		public TextView txtNome, txtJob, txtDescription, txtArea, separator, txtValue, txtPercent, txtPaymentNumber, txtErros;
		public ImageView imgAtividade, imgAlert, imgStatus;
		public  ProgressBar progressBar;

	}
	/**
	 * Replaces the contents of the list given to the constructor instead of swapping the
	 * reference, so any other holder of that list sees the new rows. notifyDataSetChanged then
	 * makes the list redraw.
	 */
	public void refresh(List<MovimentacaoRecursos> ads) {
		aaData.clear();
		aaData.addAll(ads);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {

		return aaData.size();
	}

	@Override
	public MovimentacaoRecursos getItem(int movCodigo) {


		return aaData.get(movCodigo);
	}

	/**
	 * The position itself serves as the id, so an id can point to a different item after refresh.
	 */
	@Override
	public long getItemId(int movCodigo) {

		return movCodigo;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolderItem viewHolder = null;

		// Only a new row is inflated and has its children looked up; a recycled row brings its
		// holder back through the tag.
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) this.context
					.getSystemService(context.LAYOUT_INFLATER_SERVICE);

			convertView = layoutInflater.inflate(R.layout.contas_cell, null);

			viewHolder = new ViewHolderItem();

			viewHolder.divider70 =  convertView.findViewById(R.id.divider70);
			viewHolder.divider100 =  convertView.findViewById(R.id.divider100);

			viewHolder.txtNome = (TextView) convertView
					.findViewById(R.id.txtNome);

			viewHolder.imgAtividade = (ImageView) convertView
					.findViewById(R.id.imgAtividade);

			viewHolder.imgAlert = (ImageView) convertView
					.findViewById(R.id.imgAlert);

			viewHolder.txtJob = (TextView) convertView
					.findViewById(R.id.txtJob);
			viewHolder.txtErros = (TextView) convertView
					.findViewById(R.id.txtErros);

			viewHolder.txtDescription = (TextView) convertView
					.findViewById(R.id.txtDescription);

			viewHolder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar);

			viewHolder.imgStatus = (ImageView) convertView
					.findViewById(R.id.imgStatus);

			viewHolder.txtPercent = (TextView) convertView
					.findViewById(R.id.txtPercent);

			viewHolder.separator = (TextView) convertView
					.findViewById(R.id.separator);

			viewHolder.txtValue = (TextView) convertView
					.findViewById(R.id.txtValue);

			viewHolder.txtPaymentNumber = (TextView) convertView
					.findViewById(R.id.txtPaymentNumber);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();

		}

		MovimentacaoRecursos movimentacaoRecursos = getItem(position);
		// A factor of exactly 1 marks income, and any other value is shown as an expense. This
		// choice drives both the sign and the green or red color below.
		boolean receita=movimentacaoRecursos.getFactor() == 1 ? true :false;
		String sinal = receita?"+ ":"- ";
		long codigo = movimentacaoRecursos.getMov_codigo();
		List<Movimentacao> listMov =  Movimentacao.find(Movimentacao.class, " codigo = "+codigo);
		boolean listVazia = listMov.isEmpty();
		// When the linked Movimentacao exists and its updated flag differs from Var.UPDATED, an
		// emoji prefix flags the row. No match, or an up-to-date record, gives no prefix.
		String up = !listVazia && listMov.get(0).getUpdated() != Var.UPDATED ? JaltezoUtils.getEmojiByUnicode(0x1F552):"";
		String id ="";
		// Counterparty ids above zero get a name lookup. If the query returns nothing, get(0)
		// throws, the catch ignores it, and the placeholder text stays. An id of 0 or below leaves
		// the prefix empty.
		if(movimentacaoRecursos.getCounterparty_id()>0) {
			id = "Não encontrada, ";
			try {
				long idEntity = movimentacaoRecursos.getCounterparty_id();
				List<ContraPartes> list = ContraPartes.find(ContraPartes.class, " codigo = " + idEntity);
				id = list.get(0).getName() + ",";
			} catch (Exception e) {

			}
		}
		viewHolder.txtNome.setText(up+id + " "+Var.getPaymentType(movimentacaoRecursos.getPayable_type()));
		// getIdentifier returns 0 for an unknown mipmap name. Both that case and any exception
		// fall back to the placeholder icon.
		try {
			int imgId =
					context.getResources().getIdentifier(Var.getPaymentTypeIcon(movimentacaoRecursos.getPayable_type()), "mipmap", context.getPackageName());
			if(imgId <=0) {
				imgId =  R.mipmap.ic_placeholder;
			}
			viewHolder.imgAtividade.setImageResource(imgId);
		} catch(Exception e) {
			viewHolder.imgAtividade.setImageResource(R.mipmap.ic_placeholder);
			e.printStackTrace();
		}

		// Cleared first so a recycled row doesn't keep the previous amount when no branch below
		// applies. That happens with a null payable type, or when value and amount are both zero
		// or less.
		viewHolder.txtValue.setText("");
		if(movimentacaoRecursos.getPayable_type() != null) {
			// Employee expenses show salary plus charges; for example, 1000 plus 300 shows as the
			// sign followed by 1300 formatted as currency. Other types use value when it is
			// positive, otherwise amount when that is positive.
			if(movimentacaoRecursos.getPayable_type().equals("employee_expense")){
				double valorDespesa = movimentacaoRecursos.getSalary() + movimentacaoRecursos.getCharges();
				viewHolder.txtValue.setText(sinal+ FloatUtils.formataMoeda(valorDespesa));
				viewHolder.txtValue.setTextColor(Color.parseColor(receita ?"#44af6d"  :"#cc4d2a"));
			} else if(movimentacaoRecursos.getValue() > 0) {
				viewHolder.txtValue.setText(sinal+ FloatUtils.formataMoeda(movimentacaoRecursos.getValue()));
				viewHolder.txtValue.setTextColor(Color.parseColor(receita ?"#44af6d"  :"#cc4d2a"));
			} else if(movimentacaoRecursos.getAmount() > 0) {
				viewHolder.txtValue.setText(sinal+ FloatUtils.formataMoeda(movimentacaoRecursos.getAmount()));
				viewHolder.txtValue.setTextColor(Color.parseColor(receita ?"#44af6d"  :"#cc4d2a"));
			}

		}

		long idDatePayment = movimentacaoRecursos.getDate_payment_id();
		// Counts the installments that share this movement code, with the extra filter in
		// Var.sqlAddPayment. With position 2 and three matches, the label reads (2/3).
		String sqlPayments = Var.sqlAddPayment + " and movcodigo = "  + codigo;
		List listPayments = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " 1=1 "+sqlPayments);

		int size = listPayments.size();
		String sizeStr = "("+movimentacaoRecursos.getPosition()+"/" + size + ")";
		viewHolder.txtPaymentNumber.setText(sizeStr);


		// Hidden by default. The item's own description shows when non-empty, and a non-empty
		// description on the linked Movimentacao below overwrites it.
		viewHolder.txtDescription.setVisibility(View.GONE);
		if (movimentacaoRecursos.getDescription() != null) {
			if (!(movimentacaoRecursos.getDescription().length() > 0)) {

			} else {
				viewHolder.txtDescription.setVisibility(View.VISIBLE);
				viewHolder.txtDescription.setText(movimentacaoRecursos.getDescription());

			}
		}
		// Same query on the same code as the one at the start of the row. The error line stays
		// hidden unless the record's error message is non-empty.
		List<Movimentacao> listPagamento = Movimentacao.find(Movimentacao.class, " codigo = " + codigo);
		if (listPagamento.isEmpty()) {
			viewHolder.txtErros.setVisibility(View.GONE);

		} else {
			Movimentacao pagamento = listPagamento.get(0);
			viewHolder.txtErros.setVisibility(View.GONE);
			if (pagamento.getDescription() != null) {
				if (!(pagamento.getDescription().length() > 0)) {

				} else {
					viewHolder.txtDescription.setVisibility(View.VISIBLE);
					viewHolder.txtDescription.setText(pagamento.getDescription());

				}
			}
			if (pagamento.getErrormessage() != null) {
				if (!(pagamento.getErrormessage().length() > 0)) {

				} else {
					viewHolder.txtErros.setVisibility(View.VISIBLE);
					viewHolder.txtErros.setText(pagamento.getErrormessage());

				}

			}

		}
		// Default for a row inside a day group: short divider and no header.
		viewHolder.divider70.setVisibility(View.VISIBLE);
		viewHolder.divider100.setVisibility(View.GONE);

		if(showSeparator) {
			viewHolder.separator.setVisibility(View.GONE);
			// The first row always gets the date header and neither divider. Each later row
			// compares its yyyyMMdd date with the previous item's, and a change shows the header
			// plus the full-width divider. The date string is parsed and truncated to a long, so
			// two items on the same calendar day compare equal whatever their times.
			if (position == 0) {

				viewHolder.divider70.setVisibility(View.GONE);
				viewHolder.divider100.setVisibility(View.GONE);
				viewHolder.separator.setVisibility(View.VISIBLE);
				viewHolder.separator.setText(DateUtilsGlass.formatDate(movimentacaoRecursos.getAt()));
			} else {
				MovimentacaoRecursos movimentacaoAnterior = aaData.get(position - 1);
				double dateDoubleNew  = Double.parseDouble(DateUtilsGlass.formatDate(movimentacaoRecursos.getAt(), "yyyyMMdd"));
				double dateDoubleOld  = Double.parseDouble(DateUtilsGlass.formatDate(movimentacaoAnterior.getAt(), "yyyyMMdd"));
				long dateNew = (long) dateDoubleNew;
				long dateOld = (long) dateDoubleOld;
				if (dateNew != dateOld) {
					viewHolder.divider70.setVisibility(View.GONE);
					viewHolder.divider100.setVisibility(View.VISIBLE);
					viewHolder.separator.setVisibility(View.VISIBLE);
					viewHolder.separator.setText(DateUtilsGlass.formatDate(movimentacaoRecursos.getAt()));
				}
			}
		}
		// Full progress makes the bar read as a solid band. The color filters below then paint its
		// drawable and background in the status color.
		JaltezoUtils.setVisibility(new View[]{viewHolder.progressBar, viewHolder.imgStatus}, View.VISIBLE);
		viewHolder.progressBar.setProgress(100);

		int colorGreenJaltezo = context.getResources().getColor(R.color.jaltezo_green);
		int colorYellowJaltezo = context.getResources().getColor(R.color.jaltezo_yellow);
		int colorRedJaltezo = context.getResources().getColor(R.color.utility_red);
		int colorBlueJaltezo = context.getResources().getColor(R.color.jaltezo_machines);
		int colorCinzaJaltezo = context.getResources().getColor(R.color.pinkish_grey);
		int colorPretoPredefinido = context.getResources().getColor(R.color.black_12);
		// Reset for recycled rows; only the realized branch can show the alert again.
		viewHolder.txtPercent.setVisibility(View.GONE);
		viewHolder.imgAlert.setVisibility(View.GONE);

		// A null prevision is styled like a mandatory item that is not yet due: yellow, with the
		// obligatory icon.
		if(movimentacaoRecursos.getPrevision()==null){

			viewHolder.progressBar.getProgressDrawable().setColorFilter(colorYellowJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.progressBar.getBackground().setColorFilter(colorYellowJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
		}
		else if(movimentacaoRecursos.getPrevision().equals("realized")) {
			viewHolder.progressBar.getProgressDrawable().setColorFilter(colorGreenJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.progressBar.getBackground().setColorFilter(colorGreenJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));

			// Finds the mandatory record whose id equals this item's date_payment_id. If the
			// realized date is later than that record's date, the alert icon shows. Both dates are
			// compared as integers from formatDateSugar.
			List<MovimentacaoRecursos> movimentacaoRecursosList = MovimentacaoRecursos.find(MovimentacaoRecursos.class, " prevision = 'mandatory' and id = " + idDatePayment);
			if(!movimentacaoRecursosList.isEmpty()){
				MovimentacaoRecursos movimentacaoMandatoria = movimentacaoRecursosList.get(0);
				int atualInt = Integer.parseInt(DateUtilsGlass.formatDateSugar(movimentacaoRecursos.getAt()));
				int mandonInt = Integer.parseInt(DateUtilsGlass.formatDateSugar(movimentacaoMandatoria.getAt()));
				if(atualInt > mandonInt) {
					viewHolder.imgAlert.setVisibility(View.VISIBLE);
				}
			}
		} else if (movimentacaoRecursos.getPrevision() .equals("estimated")){
			viewHolder.progressBar.getProgressDrawable().setColorFilter(colorCinzaJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.progressBar.getBackground().setColorFilter(colorCinzaJaltezo, PorterDuff.Mode.SRC_IN);
			viewHolder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
		} else if (movimentacaoRecursos.getPrevision() .equals("mandatory")){
			Date date = new Date();
			int hoje = Integer.parseInt(DateUtilsGlass.formatDateSugar(date));
			int atualInt = Integer.parseInt(DateUtilsGlass.formatDateSugar(movimentacaoRecursos.getAt()));
			// Mandatory items dated before today turn red with the expired icon; today or later
			// stay yellow.
			if(atualInt < hoje ) {
				viewHolder.progressBar.getProgressDrawable().setColorFilter(colorRedJaltezo, PorterDuff.Mode.SRC_IN);
				viewHolder.progressBar.getBackground().setColorFilter(colorRedJaltezo, PorterDuff.Mode.SRC_IN);

				viewHolder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));
			}else {
				viewHolder.progressBar.getProgressDrawable().setColorFilter(colorYellowJaltezo, PorterDuff.Mode.SRC_IN);
				viewHolder.progressBar.getBackground().setColorFilter(colorYellowJaltezo, PorterDuff.Mode.SRC_IN);
				viewHolder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
			}
		}

		// Padding is reset first because a recycled view may have been the last row before. Only
		// the final position gets 100 dp of extra space below it.
		convertView.setPadding(0,0,0,0);

		if(position == aaData.size() - 1) {
			int padding = JaltezoUtils.dpToPx(getContext(), 100);
			convertView.setPadding(0,0,0,padding);
		}
		return convertView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}


}
