/*
 * Shows one person's activities for a whole calendar month, with a strip of three month cells
 * (previous, current, next) and arrows that move the strip one month at a time. It follows the
 * same pattern as the day view. dataSelecionada picks the month that is listed, and dataCorrente
 * centres the strip; both are seeded from the extras for tab 2 or from the host PessoaPerfil's
 * dataSelecionada. manipulaDados queries the activities from the first to the last instant of the
 * month, then calls handOk directly to rebuild the list. Strip dates are always set to day 1, so a
 * tapped month stores the first of that month in both the fragment and the host.
 */
package br.com.jaltezo.trabalhador.fragment;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerfilPessoaMesFragment  extends Fragment {

    PessoaPerfil activity;
    private ListView lv_listagem;
    private AtividadesSemanaAdapter adapter;
    View rootview;
    private TabLayout tabLayout;
    long indicador = 1;
    /**
     * Replaced on every load, and the click listener reads it at click time, so a position indexes
     * the list the adapter was built from.
     */
    List<AtividadesLavouras> aaData = new ArrayList<AtividadesLavouras>();
    Bundle b;

    @SuppressLint("HandlerLeak")
    Handler handOk = new Handler(){
        public void handleMessage(Message msg) {
            //popula o grid
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("type", "3");
            options.put("date",DateUtilsGlass.formatDateSugar(dataSelecionada));

            lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);

            adapter = new AtividadesSemanaAdapter(getActivity(),aaData,options,true,2, lv_listagem);
            lv_listagem.setAdapter(adapter);
            lv_listagem.setItemsCanFocus(false);
            lv_listagem.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the day view, this crop check runs on every click, online or not. It
                    // counts the Lavouras rows linked to the activity's code, and a crop activity
                    // with zero links is blocked with a toast.
                    AtividadesLavouras at = aaData.get(position);
                    //BLOQUEIA ATIVIDADE DE LAVOURA SEM PRODUCAO ATIVA
                    long act_id = at.getCodigo();
                    int count = Lavouras.find(Lavouras.class, " codigo in (select a.lavcodigo from " +
                    "LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE a where a.lavcodigo = codigo and a.atvcodigo = " + act_id + ")").size();

                    Log.e("LOG","count: "+count);

                    if(count == 0 && at.isCropActivity()){
                        Alert.TOAST(getContext(), "Produção finalizada ou arquivada");
                        return;
                    }

                    PessoaPerfil act = (PessoaPerfil) getActivity();

                    boolean fechada = at.isClosed();
                    boolean hasConnection = HttpUtils.permissionConnect(getContext());
                    boolean planejada = at.isPrevision();
                    boolean processada = at.isProcessed();
                    boolean nova = (at.getUpdated() == Var.NEW);

                    Log.e("LOG","fechada: " +fechada);
                    Log.e("LOG","internet: " +hasConnection);
                    Log.e("LOG","planejada: " +planejada);
                    Log.e("LOG","processada: " +processada);
                    Log.e("LOG","nova: " +nova);

                    // Online, a planned or closed item goes to the host's atualizarAtividadesMes,
                    // and any other item opens. Offline, a planned or closed item opens only when
                    // processed or new, otherwise the partial-sync toast is shown.
                    if (hasConnection) {
                        //TEM INTERNET
                        if (planejada || fechada) {
                            act.atualizarAtividadesMes(at.getAt(), at.getCodigo(), at.getUpdated() == Var.NEW, at.getActivity_type());

                        } else {
                            activity.openAtividade(aaData.get(position));
                        }
                    } else {
                        //SEM INTERNET...
                        if (planejada || fechada) {

                            if (processada || nova) {
                                activity.openAtividade(aaData.get(position));
                            }else{
                                if(!processada){
                                    Alert.TOAST(getContext(), "Atividade sincronizada parcialmente. Conecte-se para continuar");

                                }else{
                                    Alert.TOAST(getContext(), "Aparelho sem conexão com internet. Conecte-se para continuar");

                                }
                            }

                        } else {
                            //ABRE A ATIVIDADE.
                            activity.openAtividade(aaData.get(position));
                        }
                    }
                }
            });
        }
    };

    /**
     * dataSelecionada picks the month that is listed; dataCorrente is the centre of the strip and
     * changes only through the arrows.
     */
    public Date dataSelecionada = new Date();
    public Date dataCorrente = new Date();

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {

        rootview = arg0.inflate(R.layout.atividades_mes, arg1, false);

        // Must be assigned before setDias, because tap handlers and onResume read
        // activity.dataSelecionada.
        activity = (PessoaPerfil) getActivity();
        Intent intent = activity.getIntent();
        Bundle b = intent.getExtras();

        TextView txtTitle = (TextView) rootview.findViewById(R.id.txtTitle);
        txtTitle.setText("Atividades do mês");

        // Extras are used only when the month tab (2) was requested; otherwise both dates stay at
        // the current time until onResume copies the host's date.
        if(b.getLong("tab") == 2){
            dataSelecionada = DateUtilsGlass.convertTime(b.getLong("dataSelecionada"));
            dataCorrente = DateUtilsGlass.convertTime(b.getLong("dataSelecionada"));
        }

        // Loading is delayed 500 ms, and manipulaDados skips the load if the fragment has lost its
        // activity by then.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                manipulaDados(null);
            }
        };
        handler.postDelayed(r, 500);

        setDias();

       return rootview;
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                if (isVisibleToUser && rootview != null && getActivity() != null) {
                    dataSelecionada = activity.dataSelecionada;
                    manipulaDados(null);
                    setDias();
                }
            }
        };
        handler.postDelayed(r, 500);
    }


    /**
     * Only the year and month of dataSelecionada matter, so any day within a month gives the same
     * range.
     */
    public void manipulaDados(String arg0) {
        System.out.println("manipulaDados");

        if (getActivity() != null) {
            PessoaPerfil activity = (PessoaPerfil) getActivity();

            Calendar mycal = GregorianCalendar.getInstance();
            mycal.setTime(dataSelecionada);
            // The time is zeroed first so that the lower bound is midnight of day 1.
            mycal.set(Calendar.HOUR_OF_DAY, 0);
            mycal.set(Calendar.MINUTE, 0);
            mycal.set(Calendar.SECOND, 0);
            mycal.set(Calendar.MILLISECOND, 0);

            // primeiro dia do mes
            int primeiroDia = mycal.getActualMinimum(Calendar.DAY_OF_MONTH);
            mycal.set(Calendar.DAY_OF_MONTH, primeiroDia);

            Date dataInicial = mycal.getTime();
            // getActualMaximum follows the month length. For a 30-day month the range runs from
            // day 1 00:00:00.000 to day 30 23:59:59.999, and both ends go into the clause as epoch
            // millis.
            mycal.set(Calendar.DAY_OF_MONTH, mycal.getActualMaximum(Calendar.DAY_OF_MONTH));
            mycal.set(Calendar.HOUR_OF_DAY, 23);
            mycal.set(Calendar.MINUTE, 59);
            mycal.set(Calendar.SECOND, 59);
            mycal.set(Calendar.MILLISECOND, 999);
            Date dataFinal = mycal.getTime();

            String aaClause = "";
            aaClause += " and atv.at >= "+dataInicial.getTime();
            aaClause += " and atv.at <= "+dataFinal.getTime();

            aaData = PessoaPerfil.searchAtividades(getContext(), activity.getPessoa().getCodigo(), aaClause);
            handOk.dispatchMessage(handOk.obtainMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dataCorrente = activity.dataSelecionada;
        dataSelecionada = activity.dataSelecionada;
        manipulaDados(null);
    }

    /**
     * Each call rebinds both arrows to a new Calendar at dataCorrente. An arrow adds or subtracts
     * one month and then sets day 1, because add clamps the day: day 31 moved into a 30-day month
     * becomes 30. Anchoring on day 1 keeps every later step on the first of the month.
     */
    public void setDias(){
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(dataCorrente);

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
        btnLoss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.MONTH, -1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.MONTH, +1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        int val = Calendar.MONTH;
        setupOptions(val);

    }

    /**
     * val is the Calendar field for the offsets (MONTH here). Three equal-weight cells are rebuilt
     * at dataCorrente −1, 0 and +1 months, each labelled by mesString and formatDateYY.
     */
    public void setupOptions(int val){
        Log.e("LOG","setupOptions MES");

        Log.e("LOG","dataSelecionada: "+DateUtilsGlass.formatDate(dataSelecionada));
        Log.e("LOG","dataCorrente: "+DateUtilsGlass.formatDate(dataCorrente));

        LinearLayout lnlitens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
        lnlitens.removeAllViews();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = null;

        Integer[] array =  {-1,0,1};

        int aux_filtro = size.x - (JaltezoUtils.dpToPx(getContext(),35) * 2);
        int width = aux_filtro / array.length;

        for (int i = 0; i < 3 ; i++){

            Calendar cal2 = Calendar.getInstance();
            cal2.clear();
            cal2.setTime(dataCorrente);
            cal2.add(val,array[i]);
            // Day 1 is set after the offset so each cell, and any date a tap stores, is the first
            // of its month whatever day dataCorrente holds.
            cal2.set(Calendar.DAY_OF_MONTH,1);

            final Date newDate  = cal2.getTime();

            LinearLayout.LayoutParams params;
            params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;

            v = vi.inflate(R.layout.option_cell, null);
            v.setLayoutParams(params);

            TextView txtTipo = (TextView) v.findViewById(R.id.txtItem);
            txtTipo.setText(DateUtilsGlass.mesString(newDate,true));
            txtTipo.setTextColor(Color.parseColor("#89000000"));

            TextView txtDia = (TextView) v.findViewById(R.id.btnItem);
            txtDia.setText(DateUtilsGlass.formatDateYY(newDate));

            // Stores day 1 of the tapped month in the fragment and the host, redraws the strip to
            // move the highlight, and reloads that month; dataCorrente does not change, so the
            // strip stays put.
            v.findViewById(R.id.lnlBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dataSelecionada = newDate;
                    activity.dataSelecionada = newDate;
                    setupOptions(val);
                    manipulaDados(null);
                }
            });

            View lnlSta = v.findViewById(R.id.lnlSta);
            lnlSta.setBackgroundColor(getResources().getColor(R.color.white_three));

            Log.e("LOG","newDate: "+DateUtilsGlass.formatDate(newDate));
            Log.e("LOG","dataSelecionada: "+DateUtilsGlass.formatDate(dataSelecionada));

            // Compared by month through monthEqMonth, so a selected date on any day of the month
            // still highlights its cell.
            if(DateUtilsGlass.monthEqMonth(newDate,dataSelecionada)){
                txtTipo.setTextColor(getResources().getColor(R.color.jaltezo_green));
                lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
            }

            lnlitens.addView(v);
        }

    }
}
