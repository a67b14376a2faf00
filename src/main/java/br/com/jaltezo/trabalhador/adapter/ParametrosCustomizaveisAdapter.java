/*
 * Lists customizable parameters as single text rows that show the name, followed by the unit in
 * parentheses when one is set.
 */
package br.com.jaltezo.trabalhador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.model.ParametrosCustomizavel;

import java.util.List;

public class ParametrosCustomizaveisAdapter extends BaseAdapter {

	private Context context;
	private List<ParametrosCustomizavel> aaData;

	public ParametrosCustomizaveisAdapter(Context context,List<ParametrosCustomizavel> aaData) {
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

		// Inflates a new row on each call instead of reusing convertView.
		convertView = layoutInflater.inflate(R.layout.atividades_cell, null);
		ParametrosCustomizavel pc = aaData.get(position);

		// A null or empty unit adds nothing. A name Dose with unit L shows as Dose (L).
		String showParam = pc.getUnit() == null || pc.getUnit().equals("") ? "":" (" +pc.getUnit()+")";
		TextView txtNome = (TextView) convertView.findViewById(R.id.txtNome);
		txtNome.setText(pc.getName() + showParam);


		return convertView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The position doubles as the item id.
	 */
	@Override
	public long getItemId(int itemId) {
		return itemId;
	}




}
