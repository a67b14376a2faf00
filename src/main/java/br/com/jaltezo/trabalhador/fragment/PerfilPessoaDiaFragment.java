/*
 * Shows one person's activities for a single day, with a strip of five day cells and arrow buttons
 * that shift the strip one day at a time. dataSelecionada is the day whose activities are listed,
 * and dataCorrente is the centre of the strip. Both dates come from the intent extras when tab is
 * 0, and from the host PessoaPerfil's dataSelecionada on resume or when the tab becomes visible.
 * manipulaDados queries the day's activities through PessoaPerfil.searchAtividades, then calls
 * handOk directly to rebuild the adapter and click listener. A tapped cell writes its date to both
 * the fragment and the host, redraws the strip and reloads the list.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerfilPessoaDiaFragment  extends Fragment {

    PessoaPerfil activity;
    private ListView lv_listagem;
    private AtividadesSemanaAdapter adapter;
    View rootview;
    private TabLayout tabLayout;
    long indicador = 1;
    /**
     * Holds the latest query result. manipulaDados replaces it instead of changing it, and the
     * click listener reads it at click time, so a list position indexes the same list the adapter
     * was last built from.
     */
    List<AtividadesLavouras> aaData = new ArrayList<AtividadesLavouras>();

    @SuppressLint("HandlerLeak")
    Handler handOk = new Handler(){
        public void handleMessage(Message msg) {
            //popula o grid
            Map<String, Object> options = new HashMap<String, Object>();
            options.put("type", "1");
            options.put("date", DateUtilsGlass.formatDateSugar(dataSelecionada));

            lv_listagem = (ListView) rootview.findViewById(R.id.lstPessoas);

            adapter = new AtividadesSemanaAdapter(getActivity(),aaData,options,false,0, lv_listagem);
            lv_listagem.setAdapter(adapter);

            lv_listagem.setItemsCanFocus(false);
            lv_listagem.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lv_listagem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AtividadesLavouras at = aaData.get(position);
                    boolean hasConnection = HttpUtils.permissionConnect(getContext());

                    // Offline only: counts the Lavouras rows linked to this activity's code in
                    // LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE. A crop activity with zero links stops
                    // here with a toast; online clicks skip this check.
                    if (!hasConnection) {
                        //BLOQUEIA ATIVIDADE DE LAVOURA SEM PRODUCAO ATIVA
                        long act_id = at.getCodigo();
                        int count = Lavouras.find(Lavouras.class," codigo in (select a.lavcodigo from "+
                                "LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE a where a.lavcodigo = codigo and a.atvcodigo = "+act_id+")").size();

                        if (count == 0 && at.isCropActivity()) {
                            Alert.TOAST(getContext(), "Produção finalizada ou arquivada");
                            return;
                        }
                    }

                    PessoaPerfil act = (PessoaPerfil) getActivity();

                    boolean fechada = at.isClosed();
                    boolean planejada = at.isPrevision();
                    boolean processada = at.isProcessed();
                    boolean nova = (at.getUpdated()== Var.NEW);

                    // Online, a planned or closed item goes to the host's atualizarAtividadesMes
                    // with its time, code, new flag and type, and any other item opens directly.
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
     * The two dates drift apart. Tapping a strip cell moves only dataSelecionada, and the arrow
     * buttons move only dataCorrente.
     */
    public Date dataSelecionada = new Date();
    public Date dataCorrente = new Date();

    @Override
    public View onCreateView(LayoutInflater arg0, ViewGroup arg1, Bundle arg2) {

        rootview = arg0.inflate(R.layout.atividades_dia, arg1, false);

        // Must be assigned before setDias runs below, because setupOptions logs
        // activity.dataSelecionada and onResume reads it.
        activity = (PessoaPerfil) getActivity();
        Intent intent = activity.getIntent();
        Bundle b = intent.getExtras();

        TextView txtTitle = (TextView) rootview.findViewById(R.id.txtTitle);
        txtTitle.setText("Atividades do dia");

        // Dates are taken from the extras only when the day tab (0) was requested; otherwise they
        // stay at the current time until onResume copies the host's date.
        if(b.getLong("tab") == 0){
            dataSelecionada = DateUtilsGlass.convertTime(b.getLong("dataSelecionada"));
            dataCorrente = DateUtilsGlass.convertTime(b.getLong("dataSelecionada"));
        }

        // The list load waits 500 ms while the strip is drawn now. manipulaDados checks
        // getActivity, so a detached fragment skips the load.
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
                if (isVisibleToUser && rootview != null) {
                    dataSelecionada = activity.dataSelecionada;
                    manipulaDados(null);
                    setDias();
                }
            }
        };
        handler.postDelayed(r, 500);
    }


    /**
     * arg0 is not read. The bounds are dataSelecionada's calendar day at 00:00:00 and 23:59:59 in
     * epoch millis, passed as an extra clause on atv.at for the host's person. handOk then
     * rebuilds the list.
     */
    public void manipulaDados(String arg0) {
        if (getActivity() != null) {
            PessoaPerfil activity = (PessoaPerfil) getActivity();

            String param = DateUtilsGlass.formatDateSugar(dataSelecionada);

            double data = Double.parseDouble(param);

            String aaClause = "";

            String dataAt = DateUtilsGlass.formatDateDb(DateUtilsGlass.formatDate(dataSelecionada));
            Date dataInicial = DateUtilsGlass.formatDateFormat(dataAt+" 00:00:00","yyyy-MM-dd hh:mm:ss");
            Date dataFinal = DateUtilsGlass.formatDateFormat(dataAt+" 23:59:59","yyyy-MM-dd hh:mm:ss");
            aaClause += " and (atv.at >= "+dataInicial.getTime()+" and atv.at <= "+dataFinal.getTime()+")";

            aaData = PessoaPerfil.searchAtividades(getContext(), activity.getPessoa().getCodigo(), aaClause);
            Log.e("LOG","aaData: " +aaData.size());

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
     * Each call makes a new Calendar at dataCorrente and rebinds both arrows to it. An arrow moves
     * it one day, stores the result in dataCorrente and calls setDias again. For example, a centre
     * of day 10 plus the back arrow gives centre 9 and a strip of 7–11. The selected day and the
     * list stay unchanged.
     */
    public void setDias(){

        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.setTime(dataCorrente);

        Button btnLoss = (Button) rootview.findViewById(R.id.btnLoss);
        btnLoss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.DATE, -1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        Button btnMore = (Button) rootview.findViewById(R.id.btnMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.DATE, +1);
                dataCorrente = cal.getTime();
                setDias();
            }
        });

        int val = Calendar.DAY_OF_MONTH;
        setupOptions(val);
    }

    /**
     * val is the Calendar field used for the offsets (DAY_OF_MONTH here). Five cells are rebuilt
     * at dataCorrente −2 to +2 days, each with weight 1 so they share the row equally; a centre of
     * day 10 gives 8, 9, 10, 11, 12.
     */
    public void setupOptions(int val){
        Log.e("LOG","setupOptions DIA");

        Log.e("LOG","dataSelecionada: "+DateUtilsGlass.formatDate(dataSelecionada));
        Log.e("LOG","dataCorrente: "+DateUtilsGlass.formatDate(dataCorrente));


        Log.e("LOG","activity.dataSelecionada: "+DateUtilsGlass.formatDate(activity.dataSelecionada));

        LinearLayout lnlitens = (LinearLayout) rootview.findViewById(R.id.lnlItens);
        lnlitens.removeAllViews();

        if(getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = null;

            Integer[] array =  {-2,-1,+0,+1,+2};

            int aux_filtro = size.x - (JaltezoUtils.dpToPx(getContext(),25) * 2);
            int width = aux_filtro / array.length;

            for (int i = 0; i < 5 ; i++){

                Calendar cal2 = Calendar.getInstance();
                cal2.clear();
                cal2.setTime(dataCorrente);
                cal2.add(val,array[i]);

                final Date newDate  = cal2.getTime();

                LinearLayout.LayoutParams params;
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                v = vi.inflate(R.layout.option_cell, null);
                v.setLayoutParams(params);

                TextView txtTipo = (TextView) v.findViewById(R.id.txtItem);
                txtTipo.setText(DateUtilsGlass.diaSemana(newDate));
                txtTipo.setTextColor(Color.parseColor("#89000000"));

                TextView txtDia = (TextView) v.findViewById(R.id.btnItem);
                txtDia.setText(DateUtilsGlass.formatDateDDMM(newDate));

                // Writes the date to the fragment and to the host so other tabs and onResume see
                // it, redraws the strip to move the highlight, and reloads. dataCorrente is
                // untouched, so tapping 12 in an 8–12 strip leaves the strip at 8–12.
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

                // Only the cell whose day matches dataSelecionada under dateEqDate gets green text
                // and a green bar; the others keep grey text and a white_three bar.
                if(DateUtilsGlass.dateEqDate(newDate,dataSelecionada)){
                    txtTipo.setTextColor(getResources().getColor(R.color.jaltezo_green));
                    lnlSta.setBackgroundColor(getResources().getColor(R.color.jaltezo_green));
                }

                lnlitens.addView(v);
            }
        }
    }
}
