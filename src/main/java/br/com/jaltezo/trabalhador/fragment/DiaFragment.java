/*
 * Shows the people whose showactivities flag is 1 in a list filtered to a single day, above a
 * strip of five day cells centred on dataCorrente. chargeTab and searchText load the rows into
 * aaData and then post a message to handOk. Its handler rebuilds the PessoasAdapter with the SQL
 * range from getSqlAdd, while setDias and setupOptions redraw the strip. The selected day is
 * shared with the hosting OldListaPessoasScreen through its dataSelecionada field. That field is
 * read on resume and when the tab becomes visible, and written when a cell is tapped.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.OldListaPessoasScreen;
import br.com.jaltezo.trabalhador.PessoaPerfil;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.PessoasAdapter;
import br.com.jaltezo.trabalhador.model.Pessoas;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiaFragment extends Fragment {
  Bundle b;
  View rootview;
  private TabLayout tabLayout;
  long indicador = 1;
  private PessoasAdapter adapter;
  private ListView lv_listagem;
  OldListaPessoasScreen activity;
  /**
   * Holds the rows shown by the list. Each query replaces it wholesale, and the item click handler
   * reads it by position, so it must match what the adapter was built with.
   */
  List<Pessoas> aaData = new ArrayList<>();
  /**
   * Created with no Looper argument, so messages run on the thread that constructs the fragment.
   * Each message discards the old adapter and builds a new one from the current aaData and
   * getSqlAdd, so the list reflects both the latest query and the latest selected day.
   */
  Handler handOk = new Handler() {
    @Override
    public void handleMessage(Message m) {
      adapter = new PessoasAdapter(getActivity(), aaData, getSqlAdd());
      lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);
      lv_listagem.setAdapter(adapter);
      lv_listagem.setItemsCanFocus(false);
      lv_listagem.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View arg1,
                                int position, long arg3) {
          Pessoas pessoas = aaData.get(position);
          startActivityPeople(pessoas);
        }
      });
    }
  };

  /**
   * dataSelecionada is the highlighted day that filters the list, and dataCorrente is the centre
   * of the five-cell strip. The arrows move only dataCorrente, so the selected day can scroll out
   * of the strip and leave no cell highlighted.
   */
  public Date dataSelecionada = new Date();
  public Date dataCorrente = new Date();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootview = inflater.inflate(R.layout.dia, container, false);
    activity = (OldListaPessoasScreen) getActivity();
    TextView txtTitle = (TextView) this.rootview.findViewById(R.id.txtTitle);
    txtTitle.setText("Pessoas ativas");
    // The first load is deferred by 500 ms. The null check skips it if the fragment has been
    // detached from its activity in the meantime.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (getActivity() != null) {
          chargeTab();
        }
      }
    }, 500);
    return this.rootview;
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // This hint can arrive before onCreateView. Requiring rootview also guarantees that activity
    // has been assigned, since both are set there.
    if (isVisibleToUser) {
      if (this.rootview != null) {
        dataSelecionada = activity.dataSelecionada;
        chargeTab();
      }
    }
  }

  public void chargeTab() {
    // Full reload with no name filter. The list is posted to handOk rather than bound directly, so
    // the adapter is rebuilt when the queue next runs, after setDias has redrawn the strip.
    aaData = Pessoas.find(Pessoas.class,
        " showactivities = 1 order by name asc");
    handOk.sendMessage(handOk.obtainMessage());
    setDias();
  }

  public void searchText(String text) {
    // Empty text falls back to the full list. The text is bound to the placeholder and wrapped in
    // %, so it matches anywhere in the name; any % or _ the user types acts as a LIKE wildcard.
    if (text.length() > 0) {
      aaData = Pessoas.find(Pessoas.class,
          " showactivities = 1 and name like ? order by name asc", "%" + text + "%");
      handOk.sendMessage(handOk.obtainMessage());
      setDias();
    } else {
      chargeTab();
    }

  }

  /**
   * Builds a condition fragment that begins with "and", so it can only follow an existing WHERE
   * clause that uses the atv alias. The bounds are epoch milliseconds for the start and end of
   * dataSelecionada's day. They are obtained by formatting the date to a day string and parsing it
   * back with fixed 00:00:00 and 23:59:59 times.
   */
  public String getSqlAdd() {
    String sqlAdd = "";

    double dateSelected = Double.parseDouble(DateUtilsGlass.formatDateSugar(dataSelecionada));
    String dateStr = DateUtilsGlass.formatDateDb(DateUtilsGlass.formatDate(dataSelecionada));

    Date dateStrSt = DateUtilsGlass.formatDateFormat(dateStr + " 00:00:00", "yyyy-MM-dd hh:mm:ss");
    Date dateStrEd = DateUtilsGlass.formatDateFormat(dateStr + " 23:59:59", "yyyy-MM-dd hh:mm:ss");

    sqlAdd += " and atv.at >= " + dateStrSt.getTime();
    sqlAdd += " and atv.at <= " + dateStrEd.getTime();

    return sqlAdd;
  }

  public void startActivityPeople(Pessoas pes) {
    // Passes the person as Gson JSON, the selected day in milliseconds and a tab value of 0. The
    // month view passes 2 under the same key.
    Intent it = new Intent(getActivity(), PessoaPerfil.class);
    Bundle b = new Bundle();
    b.putString("json", new Gson().toJson(pes));
    b.putLong("dataSelecionada", dataSelecionada.getTime());
    b.putLong("tab", 0);
    it.putExtras(b);
    startActivity(it);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both dates are reset to the activity's value, discarding any arrow navigation made before
    // the pause. Only the list is rebuilt here; the strip keeps its old cells until setDias runs
    // again.
    dataCorrente = activity.dataSelecionada;
    dataSelecionada = activity.dataSelecionada;
    handOk.sendMessage(handOk.obtainMessage());
  }


  public void setDias() {
    // One Calendar per call is shared by both arrow listeners. Each press shifts it by one day,
    // stores the result in dataCorrente and calls setDias again, which replaces both listeners
    // with ones holding a fresh Calendar at the new centre.
    final Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.setTime(dataCorrente);
    LayoutInflater getinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
    btnLoss.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cal.add(Calendar.DATE, -1);
        dataCorrente = cal.getTime();
        // Redraws the strip around the new centre and then notifies the hosting activity.
        // dataSelecionada and the list are left unchanged.
        setDias();
        ((OldListaPessoasScreen) getActivity()).changeDia();
      }
    });
    Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
    btnMore.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cal.add(Calendar.DATE, 1);
        dataCorrente = cal.getTime();
        setDias();
        ((OldListaPessoasScreen) getActivity()).changeDia();
      }
    });

    setupOptions(Calendar.DATE);
  }

  /**
   * Clears the row and rebuilds one cell per offset in lstSetup, applying each offset to a copy of
   * dataCorrente in the unit typeView. With Calendar.DATE and dataCorrente on a Wednesday, the
   * cells run Monday to Friday. A width of 0 with weight 1 makes the cells share the row equally.
   */
  public void setupOptions(final int typeView) {
    LinearLayout lnlItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
    lnlItens.removeAllViews();
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    LayoutInflater getinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Integer[] lstSetup = new Integer[]{-2, -1, 0, 1, 2};
    Log.e("LOG", "size.x: " + size.x);
    Log.e("LOG", "(JaltezoUtils.dpToPx(getContext(), 30)*2): " + (JaltezoUtils.dpToPx(getContext(), 30) * 2));
    Log.e("LOG", "lstSetup.length: " + lstSetup.length);
    int sizeWd = (size.x - (JaltezoUtils.dpToPx(getContext(), 30) * 2)) / lstSetup.length;
    for (int x = 0; x < 5; x++) {
      final Calendar cal = Calendar.getInstance();
      cal.clear();
      cal.setTime(dataCorrente);
      int offet = lstSetup[x];
      cal.add(typeView, offet);
      Date dateIt = cal.getTime();
      final Date newDate = dateIt;
      LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
      layout.weight = 1.0f;
      View viewCell = getinflater.inflate(R.layout.option_cell, null);
      viewCell.setLayoutParams(layout);
      TextView txtItem = (TextView) viewCell.findViewById(R.id.txtItem);
      txtItem.setText(DateUtilsGlass.diaSemana(dateIt));
      txtItem.setTextColor(Color.parseColor("#89000000"));
      TextView btnItem = (TextView) viewCell.findViewById(R.id.btnItem);
      btnItem.setText(DateUtilsGlass.formatDateDDMM(dateIt));
      View lnlBtn = viewCell.findViewById(R.id.lnlBtn);
      lnlBtn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Writes the tapped date to both the fragment and the activity, so other tabs see it. It
          // then redraws the strip to move the highlight and posts to handOk to refetch the list
          // for the new day.
          dataSelecionada = newDate;
          activity.dataSelecionada = newDate;
          setupOptions(typeView);
          handOk.sendMessage(handOk.obtainMessage());
        }
      });
      View lnlSta = viewCell.findViewById(R.id.lnlSta);
      lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));
      // Only the cell whose day equals dataSelecionada gets the green text and bar; the others
      // keep the white_three bar set above.
      if (DateUtilsGlass.dateEqDate(dateIt, dataSelecionada)) {
        txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
        lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
      }
      lnlItens.addView(viewCell);
    }
  }

  /**
   * These accessors read and write dataCorrente, the strip centre, not the dataSelecionada field.
   */
  public Date getDataSelecionada() {
    return dataCorrente;
  }

  public void setDataSelecionada(Date dataSelecionada) {
    this.dataCorrente = dataSelecionada;
  }
}
