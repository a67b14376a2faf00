/*
 * Lists the people with showactivities = 1, sorted by name and optionally filtered by searchText,
 * under the same three-week strip as the profile screen. chargeTab and searchText load aaData,
 * queue handOk and call setDias; handOk then builds a PessoasAdapter with getSqlAdd's bounds for
 * semanaSelecionada. Tapping a person starts PessoaPerfil with the person as JSON, the start of
 * the selected week and "tab" 1, which PerfilPessoaSemanaFragment reads to open on that week.
 * Unlike that fragment, handOk is always queued with sendMessage, and setDias takes its weeks from
 * today rather than dataSelecionada.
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

public class SemanaFragment extends Fragment {
    /**
     * Cast in onCreateView; its dataSelecionada is read on visibility and resume and written by
     * cell clicks.
     */
    OldListaPessoasScreen activity;
    private TabLayout tabLayout;
    private PessoasAdapter adapter;
    Bundle b;
    private ListView lv_listagem;
    long indicador = 1;
    /**
     * Replaced by chargeTab and searchText, and read by position on click.
     */
    List<Pessoas> aaData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.semana, container, false);
        activity = (OldListaPessoasScreen) getActivity();
        ((TextView) rootview.findViewById(R.id.txtTitle)).setText("Pessoas ativas");
        // The first load runs 500 ms later and is skipped if the fragment has left its activity by
        // then.
        Handler hOk = new Handler();
        hOk.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    chargeTab();
                }
            }
        }, 500);
        return rootview;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // rootview is non-null only after onCreateView, which also sets activity, so this check
        // keeps an early hint from touching views or the host.
        if (isVisibleToUser && rootview != null) {
            dataSelecionada = activity.dataSelecionada;
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataSelecionada);
            // Both weeks come from the activity's date and their flags are set, so the setDias
            // call inside chargeTab keeps them instead of using today's week.
            semanaSelecionada = DateUtilsGlass.semanaDoAno(cal);
            semanaCorrente = semanaSelecionada;
            semanaSelecionadaDefinida = true;
            semanaCorrenteDefinida = true;
            chargeTab();
        }
    }

    View rootview;
    /**
     * Runs when the queued message is handled, so it reads aaData and semanaSelecionada as they
     * are then, not when the message was sent.
     */
    Handler handOk = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            adapter = new PessoasAdapter(getActivity(), aaData, getSqlAdd());
            lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);
            lv_listagem.setAdapter(adapter);
            lv_listagem.setItemsCanFocus(false);
            lv_listagem.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The week start is recomputed from 1 January of the current year plus
                    // semanaSelecionada, as in getSqlAdd, and passed as epoch milliseconds.
                    Intent intent = (new Intent(getActivity(), PessoaPerfil.class));
                    Pessoas pessoa = aaData.get(position);
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.setTime(new Date());
                    c.set(Calendar.DAY_OF_YEAR, 1);
                    c.add(Calendar.WEEK_OF_YEAR, semanaSelecionada);
                    c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
                    Date dia1 = c.getTime();
                    Bundle b = new Bundle();
                    b.putString("json", new Gson().toJson(pessoa));
                    b.putLong("dataSelecionada", dia1.getTime());
                    b.putLong("tab", 1);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }
    };

    public void chargeTab() {
        aaData = Pessoas.find(Pessoas.class, " showactivities = 1 order by name asc");
        // sendMessage only queues the rebuild, so it runs after setDias below has filled in a
        // week not yet set. The adapter then gets the filter for the computed week.
        handOk.sendMessage(handOk.obtainMessage());
        setDias();
    }

    /**
     * ch must be non-null, since length() on null throws NullPointerException. An empty string
     * reloads the full list; otherwise the text is bound as a LIKE argument, e.g. "an" matches any
     * name containing "an".
     */
    public void searchText(String ch) {
        if (ch.length() > 0) {
            aaData = Pessoas.find(Pessoas.class, " showactivities = 1 and name like ? order by name asc", "%" + ch + "%");
            handOk.sendMessage(handOk.obtainMessage());
            setDias();
        } else {
            chargeTab();
        }
    }

    /**
     * Filter appended by PessoasAdapter; e.g. for semanaSelecionada 3, 1 January plus three weeks
     * is 22 January, moved back to its week's first day as dia1, with dia7 six days later, both at
     * the current time of day.
     */
    public String getSqlAdd() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTime(new Date());
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.WEEK_OF_YEAR, semanaSelecionada);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        // first and last day of the selected week
        Date dia1 = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 6);
        Date dia7 = c.getTime();
        String sql = " and atv.at >= " + dia1.getTime();
        sql += " and atv.at <= " + dia7.getTime();
        return sql;
    }

    int semanaCorrente = 0;
    int semanaSelecionada = 0;
    /**
     * Separate flags let setSemanaSelecionada fix the listed week while setDias still derives the
     * strip centre.
     */
    private boolean semanaCorrenteDefinida = false;
    private boolean semanaSelecionadaDefinida = false;

    public int getSemanaSelecionada() {
        return semanaSelecionada;
    }

    /**
     * Setting the flag keeps setDias from replacing this value with today's week.
     */
    public void setSemanaSelecionada(int semanaSelecionada) {
        this.semanaSelecionada = semanaSelecionada;
        this.semanaSelecionadaDefinida = true;
    }

    /**
     * After the first call both flags are true, so later calls only rewire the arrows and redraw
     * the strip around semanaCorrente.
     */
    public void setDias() {
        Calendar data = Calendar.getInstance();
        data.clear();
        data.setTime(new Date());
        // A week not yet set is replaced with today's zero-based week.
        if (!semanaSelecionadaDefinida)
            semanaSelecionada = DateUtilsGlass.semanaDoAno(data);
        if (!semanaCorrenteDefinida)
            semanaCorrente = DateUtilsGlass.semanaDoAno(data);
        semanaSelecionadaDefinida = true;
        semanaCorrenteDefinida = true;

        final Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
        btnLoss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows move only the strip; the listed week and the adapter filter stay on
                // semanaSelecionada.
                semanaCorrente--;
                setDias();
            }
        });

        final Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                semanaCorrente++;
                setDias();
            }
        });
        setupOptions(Calendar.WEEK_OF_YEAR);
    }

    public Date dataSelecionada = new Date();

    /**
     * Clearing lnlItens first keeps each redraw from stacking cells on the previous ones.
     */
    public void setupOptions(final int type) {
        LinearLayout lnlItens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
        lnlItens.removeAllViews();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Integer[] indexes = new Integer[3];
        indexes[0] = -1;
        indexes[1] = 0;
        indexes[2] = 1;
        int cellWidth = (size.x - (JaltezoUtils.dpToPx(getContext(), 35) * 2)) / indexes.length;

        for (int id = 0; id < 3; id++) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setTime(new Date());
            c.set(Calendar.DAY_OF_YEAR, 1);
            final int semanaVez = semanaCorrente + indexes[id];
            c.add(Calendar.WEEK_OF_YEAR, semanaVez);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            final Date dia1 = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, 6);
            final Date dia7 = c.getTime();

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            View inflatedLayout = inflater.inflate(R.layout.option_cell, null);
            inflatedLayout.setLayoutParams(lp);

            final TextView txtDia = (TextView) inflatedLayout.findViewById(R.id.txtItem);
            txtDia.setText(String.valueOf("" + semanaVez));
            txtDia.setTextColor(Color.parseColor("#89000000"));
            final TextView btnDia = (TextView) inflatedLayout.findViewById(R.id.btnItem);
            String dia = String.valueOf(DateUtilsGlass.formatDateDD(dia1));
            dia += " - " + DateUtilsGlass.formatDateDD(dia7);
            dia += " de " + DateUtilsGlass.mesString(dia7, false);

            btnDia.setText(dia);
            inflatedLayout.findViewById(R.id.lnlBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the activity's date is updated, not this fragment's dataSelecionada;
                    // the person list is kept, and handOk rebuilds the adapter so its filter
                    // follows the new week.
                    semanaSelecionada = semanaVez;
                    activity.dataSelecionada = dia1;
                    setupOptions(type);
                    handOk.sendMessage(handOk.obtainMessage());
                }
            });

            View view = inflatedLayout.findViewById(R.id.lnlSta);
            view.setBackgroundColor(getResources().getColor(R.color.white_three));

            // The highlight shows only while the listed week lies in the visible strip.
            if (semanaSelecionada == semanaVez) {
                txtDia.setTextColor(getResources().getColor(R.color.jaltezo_green));
                view.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
            }
            lnlItens.addView(inflatedLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes the activity's date and queues an adapter rebuild with the current week filter;
        // the week numbers themselves are unchanged.
        dataSelecionada = activity.dataSelecionada;
        handOk.sendMessage(handOk.obtainMessage());
    }
}
