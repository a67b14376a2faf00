/*
 * Shows planned resource movements as rows with a realized checkbox, amount, tag names, payment
 * date and status icon. getView inflates a new row on each call and, for each row, queries the
 * Tags linked to the item's codigo through PAGAMENTO_TAGS. The status icon follows the prevision
 * value, and mandatory items are compared against today's date.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.MovimentacaoRecursos;
import br.com.jaltezo.trabalhador.model.Tags;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.FloatUtils;

import java.util.Date;
import java.util.List;

public class MovimentacaoConclusaoAdapter extends BaseAdapter {

	private Context context;
	private List<MovimentacaoRecursos> aaData;

	public MovimentacaoConclusaoAdapter(Context context,List<MovimentacaoRecursos> aaData) {
		super();
		this.aaData = aaData;
		this.context = context;
	}

	@Override
	public int getCount() {

		return aaData.size();
	}

	@Override
	public Object getItem(int location) {

		return aaData.get(location);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) this.context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		convertView = layoutInflater.inflate(R.layout.movimentacaoplanejada_cell, null);
		MovimentacaoRecursos mapa = aaData.get(position);


		Log.e("LOG", "map.getPrevision(): "+mapa.getPrevision());

		ImageView imgPrevision = (ImageView) convertView.findViewById(R.id.imgStatus);
		// The checkbox shows on only when prevision equals realized; a null prevision shows it
		// off.
		imgPrevision.setBackgroundResource(mapa.getPrevision()!= null &&  mapa.getPrevision().equals("realized") ? R.mipmap.ic_checkbox_on : R.mipmap.ic_checkbox_off);

		TextView txtValor = (TextView) convertView.findViewById(R.id.txtValor);
		// Calling equals on the constant keeps a null payable type on the value branch. Employee
		// expenses add salary and charges.
		double valorDespesa = "employee_expense".equals(mapa.getPayable_type()) ? mapa.getSalary() + mapa.getCharges() : mapa.getValue();

		txtValor.setText(FloatUtils.formataMoeda(valorDespesa));
		long codigo = mapa.getCodigo();
		TextView txtFiltrosDinamicos = (TextView) convertView.findViewById(R.id.txtFiltrosDinamicos);
		// Correlated subquery: a tag matches when a PAGAMENTO_TAGS row links its CODIGO to this
		// payment's codigo. Names are joined with a trailing separator, so tags A and B give "A,
		// B, " and no tags give an empty line.
		String sqlTag = " exists(select 1 from PAGAMENTO_TAGS tag where tag.TAGCODIGO = CODIGO and tag.PAGCODIGO = "+codigo+")";
		List<Tags> listTags = Tags.find(Tags.class, sqlTag);
		String tagsName = "";
		for(Tags tag : listTags){
			tagsName = tagsName + tag.getName() + ", ";
		}
		txtFiltrosDinamicos.setText(tagsName);


		TextView txtData = (TextView) convertView.findViewById(R.id.txtData);
		String dataShow = DateUtilsGlass.formatDate(mapa.getPayment_date());
		txtData.setText(dataShow);

		ImageView imgStatus = (ImageView) convertView.findViewById(R.id.imgPrevision);
		// A null prevision gets the obligatory icon. Mandatory items use the payment date and show
		// as expired when it falls before today, comparing formatDateSugar integers. Any other
		// prevision value leaves the icon unset.
		if(mapa.getPrevision()==null){
			imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
		}
		else if(mapa.getPrevision().equals("realized")) {
			imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));
		} else if (mapa.getPrevision() .equals("estimated")){
			imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));
		} else if (mapa.getPrevision() .equals("mandatory")){
			Date date = new Date();
			int hoje = Integer.parseInt(DateUtilsGlass.formatDateSugar(date));
			int atualInt = Integer.parseInt(DateUtilsGlass.formatDateSugar(mapa.getPayment_date()));
			if(atualInt < hoje ) {
				imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));
			}else {
				imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
			}
		}

		return convertView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public long getItemId(int itemId) {
		return itemId;
	}


}
