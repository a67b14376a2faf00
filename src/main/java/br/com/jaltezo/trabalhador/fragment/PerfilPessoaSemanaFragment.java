/*
 * Shows one person's activities for a chosen week as a list, under a strip of three week cells
 * with arrows that shift the strip. manipulaDados queries PessoaPerfil.searchAtividades with
 * epoch-millisecond bounds for semanaSelecionada, then runs handOk at once, which rebuilds the
 * adapter and the item click rules over aaData. setDias fixes the week numbers on its first call
 * and wires the arrows. setupOptions draws the strip, and a cell click sets the week, redraws and
 * reloads. semanaSelecionada is the listed week, semanaCorrente only centres the strip, and
 * dataSelecionada follows the host activity's field of the same name.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.jaltezo.trabalhador.PessoaPerfil;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.AtividadesSemanaAdapter;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.Lavouras;
import br.com.jaltezo.trabalhador.utils.Alert;
import br.com.jaltezo.trabalhador.utils.DateUtilsGlass;
import br.com.jaltezo.trabalhador.utils.HttpUtils;
import br.com.jaltezo.trabalhador.utils.JaltezoUtils;
import br.com.jaltezo.trabalhador.utils.Var;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerfilPessoaSemanaFragment extends Fragment {
    /**
     * Host activity, cast in onCreateView; onResume, setUserVisibleHint and cell clicks read or
     * write its dataSelecionada, so any other host type fails at the cast with ClassCastException.
     */
    PessoaPerfil activity;
    View rootview;
    long indicador = 1;
    /**
     * Replaced wholesale by manipulaDados; the click listener indexes it by list position, so it
     * must be the same list the current adapter was built with.
     */
    List<AtividadesLavouras> aaData = new ArrayList<>();
    private TabLayout tabLayout;
    private AtividadesSemanaAdapter adapter;
    private ListView lv_listagem;

    /**
     * manipulaDados calls this with dispatchMessage, which runs handleMessage synchronously inside
     * that call rather than through the message queue.
     */
    @SuppressLint("HandlerLeak")
    Handler handOk = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // init and finish come from 1 January of dataSelecionada's year plus semanaSelecionada
            // weeks, moved to the first day of that week, plus six days: the week that
            // manipulaDados lists. They go to the adapter with type "2".
            Calendar c = Calendar.getInstance();
            c.clear();
            c.setTime(dataSelecionada);
            c.set(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.WEEK_OF_YEAR, semanaSelecionada);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            String init = DateUtilsGlass.formatDateSugar(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, 6);
            String finish = DateUtilsGlass.formatDateSugar(c.getTime());
            Map<String, Object> data = new HashMap<>();
            data.put("type", "2");
            data.put("init", init);
            data.put("finish", finish);
            // A new adapter is built on every reload, so the list always shows the aaData just
            // fetched.
            lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);
            adapter = new AtividadesSemanaAdapter(getActivity(), aaData, data, true, 1, lv_listagem);
            lv_listagem.setAdapter(adapter);
            lv_listagem.setItemsCanFocus(false);
            lv_listagem.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

            lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AtividadesLavouras alv = aaData.get(position);
                    long atvcodigo = alv.getCodigo();
                    // Counts crops joined to this activity's code through
                    // LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE; the code is concatenated into the query
                    // text.
                    int count = Lavouras.find(Lavouras.class, " codigo in (select a.lavcodigo from LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE a where a.lavcodigo = codigo and a.atvcodigo = " + atvcodigo + ")").size();
                    Log.e("LOG", "count: " + count);
                    // Only crop activities with no linked crop left are refused; other activity
                    // types skip this check even when the count is 0.
                    if (count == 0 && alv.isCropActivity()) {
                        Alert.TOAST(getContext(), "Produção finalizada ou arquivada");
                    } else {
                        PessoaPerfil ppa = ((PessoaPerfil) getActivity());
                        boolean fechada = alv.isClosed();
                        boolean internet = HttpUtils.permissionConnect(getContext());
                        boolean planejada = alv.isPrevision();
                        boolean processada = alv.isProcessed();
                        boolean isNew = alv.getUpdated() == Var.NEW;
                        Log.e("LOG", "fechada: " + fechada);
                        Log.e("LOG", "internet: " + internet);
                        Log.e("LOG", "planejada: " + planejada);
                        Log.e("LOG", "processada: " + processada);
                        Log.e("LOG", "nova: " + isNew);
                        // Online, planned or closed activities go to atualizarAtividadesMes with
                        // their getAt value, code, new flag and activity type; all others open
                        // directly.
                        if (internet) {
                            if (planejada || fechada) {
                                ppa.atualizarAtividadesMes(alv.getAt(), alv.getCodigo(), alv.getUpdated() == Var.NEW, alv.getActivity_type());
                            } else {
                                activity.openAtividade(aaData.get(position));
                            }

                        } else {
                            // Offline, a planned or closed item that is neither processed nor new
                            // only shows a toast; everything else, including new items, opens from
                            // local data.
                            if ((planejada || fechada) && !processada && !isNew) {
                                if (!processada) {
                                    Alert.TOAST(getContext(), "Atividade sincronizada parcialmente. Conecte-se para continuar");
                                } else {
                                    Alert.TOAST(getContext(), "Aparelho sem conexão com internet. Conecte-se para continuar");
                                }
                            } else {
                                activity.openAtividade(aaData.get(position));
                            }

                        }
                    }
                }
            });

        }
    };
    /**
     * Taken from the intent when "tab" is 1, and overwritten from the activity in onResume and
     * setUserVisibleHint.
     */
    public Date dataSelecionada = new Date();
    /**
     * Number of weeks added to 1 January when building bounds; e.g. 3 moves to 22 January, then
     * back to the first day of that week.
     */
    int semanaSelecionada = 0;

    /**
     * The arrows change only this, so moving the strip never changes the listed week.
     */
    int semanaCorrente = 0;
    /**
     * Once true, later setDias calls keep a week picked by a cell click instead of recomputing it
     * from dataSelecionada.
     */
    private boolean semanasDefinidas = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.atividades_semana, container, false);
        activity = (PessoaPerfil) getActivity();

        // The launching intent must carry extras; "tab" equal to 1 means a week-start time was
        // passed as "dataSelecionada".
        Bundle b = activity.getIntent().getExtras();

        ((TextView) rootview.findViewById(R.id.txtTitle)).setText("Atividades da semana");
        if (b.getLong("tab") == 1) {
            dataSelecionada = DateUtilsGlass.convertTime(b.getLong("dataSelecionada"));
        }

        // The first load runs 500 ms later, after setDias below has computed semanaSelecionada
        // from dataSelecionada, so the query uses that week rather than 0.
        Handler ha = new Handler();
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                manipulaDados(null);
            }
        }, 500);
        setDias();
        return rootview;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The null checks cover a hint delivered before the view exists or after the fragment has
        // left its activity.
        Handler ha = new Handler();
        ha.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isVisibleToUser && rootview != null && getActivity() != null) {
                    dataSelecionada = activity.dataSelecionada;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dataSelecionada);
                    // Re-deriving both weeks from the activity's date recentres the strip on the
                    // selected week each time the tab becomes visible.
                    semanaSelecionada = DateUtilsGlass.semanaDoAno(cal);
                    semanaCorrente = semanaSelecionada;
                    semanasDefinidas = true;
                    manipulaDados(null);
                    setDias();
                }
            }
        }, 500);
    }

    public void manipulaDados(String ch) {
        if (getActivity() != null) {
            PessoaPerfil activity = ((PessoaPerfil) getActivity());
            Calendar c = Calendar.getInstance();
            // Midnight today, then 1 January of the current year, so the bounds come from today's
            // year whatever year dataSelecionada holds.
            c.setTime(new Date());
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.DAY_OF_YEAR, 1);
            c.add(Calendar.WEEK_OF_YEAR, semanaSelecionada);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            // first and last day of the selected week
            Date dia1 = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, 7);
            Date dia7 = c.getTime();

            // Both bounds are epoch milliseconds compared with atv.at. dia7 is the start of the
            // next week, so the last day of the week is included.
            String getCount = " and atv.at >= " + dia1.getTime();
            getCount += " and atv.at < " + dia7.getTime();
            aaData = PessoaPerfil.searchAtividades(getContext(), activity.getPessoa().getCodigo(), getCount);
            handOk.dispatchMessage(handOk.obtainMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the date is refreshed; semanaSelecionada keeps its value, so the reload lists the
        // same week as before.
        dataSelecionada = activity.dataSelecionada;
        manipulaDados(null);
    }

    /**
     * Each call re-registers the arrow listeners, replacing the previous ones, and redraws the
     * strip.
     */
    public void setDias() {
        System.out.println("setDias");
        Calendar data = Calendar.getInstance();
        data.clear();
        data.setTime(dataSelecionada);

        // Weeks not yet set are computed from dataSelecionada.
        if (!semanasDefinidas) {
            semanaSelecionada = DateUtilsGlass.semanaDoAno(data);
            semanaCorrente = semanaSelecionada;
            semanasDefinidas = true;
        }

        System.out.println("setDias:semanaSelecionada: " + semanaSelecionada);

        final Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
        btnLoss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // e.g. strip 9, 10, 11 becomes 8, 9, 10 while semanaSelecionada stays 10, which
                // stays highlighted.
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

    /**
     * Rebuilds the strip for weeks semanaCorrente - 1, semanaCorrente and semanaCorrente + 1; type
     * is only passed on to the recursive call from a cell click.
     */
    public void setupOptions(final int type) {
        Log.e("LOG", "setupOptions DIA");
        Log.e("LOG", "dataSelecionada: " + DateUtilsGlass.formatDate(dataSelecionada));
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
            // Cell weeks are counted from 1 January of the current year, matching manipulaDados.
            c.setTime(new Date());
            c.set(Calendar.DAY_OF_YEAR, 1);
            final int semanaVez = semanaCorrente + indexes[id];
            c.add(Calendar.WEEK_OF_YEAR, semanaVez);
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            final Date dia1 = c.getTime();
            c.add(Calendar.DAY_OF_MONTH, 6);
            final Date dia7 = c.getTime();

            // Zero width with weight 1 splits the strip evenly among the three cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            View inflatedLayout = inflater.inflate(R.layout.option_cell, null);
            inflatedLayout.setLayoutParams(lp);

            final TextView txtDia = (TextView) inflatedLayout.findViewById(R.id.txtItem);
            // e.g. semanaCorrente 10 gives labels 9, 10 and 11; the line below uses the month of
            // the week's last day, so a week crossing months names the later month.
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
                    // Updates both this fragment's and the activity's date so onResume and other
                    // tabs see the picked week, then redraws to move the highlight and reloads.
                    semanaSelecionada = semanaVez;
                    dataSelecionada = dia1;
                    activity.dataSelecionada = dia1;
                    setupOptions(type);
                    manipulaDados(null);
                }
            });

            View view = inflatedLayout.findViewById(R.id.lnlSta);
            view.setBackgroundColor(getResources().getColor(R.color.white_three));

            // Only the cell equal to semanaSelecionada is highlighted; once the arrows move the
            // strip past it, no cell is.
            if (semanaSelecionada == semanaVez) {
                txtDia.setTextColor(getResources().getColor(R.color.jaltezo_green));
                view.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
            }
            lnlItens.addView(inflatedLayout);
        }
    }
}
