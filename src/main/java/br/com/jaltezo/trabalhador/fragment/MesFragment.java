/*
 * Lists the people whose showactivities flag is 1, filtered to one calendar month, above a strip
 * of three month cells centred on dataCorrente. chargeTab and searchText load aaData and post to
 * handOk, whose handler rebuilds the PessoasAdapter with the month range from getSqlAdd. setDias
 * and setupOptions redraw the strip. The selected month is shared with OldListaPessoasScreen
 * through its dataSelecionada field, which is read on resume and when the tab becomes visible, and
 * written when a cell is tapped.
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
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MesFragment extends Fragment {
  Bundle b;
  View rootview;
  private TabLayout tabLayout;
  long indicador = 1;
  private PessoasAdapter adapter;
  private ListView lv_listagem;
  OldListaPessoasScreen activity;

  List<Pessoas> aaData = new ArrayList<>();
  /**
   * Bound to the Looper of the thread that constructs the fragment. Each message rebuilds the
   * adapter from aaData and the month range and reinstalls the item click handler. That handler
   * looks the person up by position in aaData and opens PessoaPerfil with the person's Gson JSON,
   * the selected date and a tab value of 2.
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
          Intent it = new Intent(getActivity(), PessoaPerfil.class);
          Pessoas pes = aaData.get(position);
          Bundle b = new Bundle();
          b.putString("json", new Gson().toJson(pes));
          b.putLong("dataSelecionada", dataSelecionada.getTime());
          b.putLong("tab", 2);
          it.putExtras(b);
          startActivity(it);
        }
      });
    }
  };

  /**
   * dataSelecionada picks the month that filters the list and gets highlighted. dataCorrente
   * centres the strip and is moved only by the arrows.
   */
  public Date dataSelecionada = new Date();
  public Date dataCorrente = new Date();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootview = inflater.inflate(R.layout.mes, container, false);
    activity = (OldListaPessoasScreen) getActivity();
    TextView txtTitle = (TextView) this.rootview.findViewById(R.id.txtTitle);
    txtTitle.setText("Pessoas ativas");
    // Defers the first load by 500 ms and skips it if the fragment lost its activity in the
    // meantime.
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
    // rootview is set in onCreateView alongside activity, so this guard also keeps the activity
    // lookup from running before the view exists.
    if (isVisibleToUser) {
      if (this.rootview != null) {
        dataSelecionada = activity.dataSelecionada;
        chargeTab();
      }
    }
  }

  /**
   * Reloads every flagged person with no name filter, queues the adapter rebuild, then redraws the
   * strip.
   */
  public void chargeTab() {
    aaData = Pessoas.find(Pessoas.class,
        " showactivities = 1 order by name asc");
    handOk.sendMessage(handOk.obtainMessage());
    setDias();
  }

  public void searchText(String text) {

    // Unlike chargeTab, this is guarded on the activity, because setDias needs it to reach the
    // window manager and the inflater service.
    if (getActivity() != null) {
      if (text.length() > 0) {
        aaData = Pessoas.find(Pessoas.class,
            " showactivities = 1 and name like ? order by name asc", "%" + text + "%");
        handOk.sendMessage(handOk.obtainMessage());
        setDias();
      } else {
        chargeTab();
      }
    }

  }

  /**
   * Returns an "and" fragment on atv.at in epoch milliseconds. The time of day is zeroed and the
   * zone is switched to GMT-02:00. The day of month is then moved to the smallest and largest
   * values the month allows, so the end bound lands on day 28, 29, 30 or 31 as the month has, with
   * the zeroed time of day.
   */
  public String getSqlAdd() {
    String sqlAdd = "";

    Calendar cal = GregorianCalendar.getInstance();
    cal.setTime(dataSelecionada);
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    cal.setTimeZone(TimeZone.getTimeZone("GMT-02:00"));
    cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));
    Date dateStrSt = cal.getTime();
    cal.set(GregorianCalendar.DAY_OF_MONTH, cal.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
    Date dateStrEd = cal.getTime();

    sqlAdd += " and atv.at >= " + dateStrSt.getTime();
    sqlAdd += " and atv.at <= " + dateStrEd.getTime();

    return sqlAdd;
  }

  public void setDias() {
    // The arrows step the shared Calendar by one month and then force day 1. For example, going
    // back from the 31st, the add clamps to the previous month's last day and the set then moves
    // to the 1st. Unlike the day view, the activity is not notified.
    final Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.setTime(dataCorrente);
    LayoutInflater getinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
    btnLoss.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cal.add(GregorianCalendar.MONTH, -1);
        cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
        dataCorrente = cal.getTime();
        setDias();
      }
    });
    Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
    btnMore.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        cal.add(GregorianCalendar.MONTH, 1);
        cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
        dataCorrente = cal.getTime();
        setDias();
      }
    });

    setupOptions(GregorianCalendar.MONTH);
  }

  /**
   * Rebuilds three cells for the months before, at and after dataCorrente. The labels come from
   * mesString and formatDateYY of each cell's date, and a width of 0 with weight 1 shares the row
   * equally.
   */
  public void setupOptions(final int typeView) {
    LinearLayout lnlItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
    lnlItens.removeAllViews();
    Display display = getActivity().getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    LayoutInflater getinflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Integer[] lstSetup = new Integer[]{-1, 0, 1};
    int size2 = ((size.x - (JaltezoUtils.dpToPx(getContext(), 35) * 2)) / lstSetup.length);
    for (int x = 0; x < 3; x++) {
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
      txtItem.setText(DateUtilsGlass.mesString(dateIt, true));
      txtItem.setTextColor(Color.parseColor("#89000000"));
      TextView btnItem = (TextView) viewCell.findViewById(R.id.btnItem);
      btnItem.setText(DateUtilsGlass.formatDateYY(dateIt));
      View lnlBtn = viewCell.findViewById(R.id.lnlBtn);
      lnlBtn.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The tapped cell's date, whose day of month comes from dataCorrente, becomes the
          // selection in both the fragment and the activity. The strip is then redrawn and the
          // list refetched for that month.
          dataSelecionada = newDate;
          activity.dataSelecionada = newDate;
          setupOptions(typeView);
          handOk.sendMessage(handOk.obtainMessage());
        }
      });
      View lnlSta = viewCell.findViewById(R.id.lnlSta);
      lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));
      // Matching uses monthEqMonth rather than an exact date, so any day of the selected month
      // highlights the cell.
      if (DateUtilsGlass.monthEqMonth(dateIt, dataSelecionada)) {
        txtItem.setTextColor(getResources().getColor(R.color.jaltezo_green));
        lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
      }
      lnlItens.addView(viewCell);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both dates are reset to the activity's value and the list is rebuilt. The strip is not
    // redrawn until setDias runs.
    dataCorrente = activity.dataSelecionada;
    dataSelecionada = activity.dataSelecionada;
    handOk.sendMessage(handOk.obtainMessage());
  }

  /**
   * Falls back to the current time when no date is set. Unlike the day view, these accessors work
   * on dataSelecionada rather than dataCorrente.
   */
  public Date getDataSelecionada() {
    return dataSelecionada != null ? dataSelecionada : new Date();
  }

  public void setDataSelecionada(Date dataSelecionada) {
    this.dataSelecionada = dataSelecionada;
  }
}
