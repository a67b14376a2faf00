/*
 * Decides how one activity's row in the weekly list looks by setting progress bar colors, a status
 * icon and a percent text on an adapter view holder. configStatus reads the activity's date,
 * status, closed flag and update state, plus child activities loaded from the database, and picks
 * exactly one visual state. Its percentages come from getCountDadosAtividade, which queries the
 * activity's fields, resources, products and custom parameters and tallies pending and done items.
 * getQtdAtividadesRealizadas and atividadeAtrasada supply the count of finished children and the
 * overdue test. All methods are static and keep no state between calls.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;

import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.R;
import br.com.jaltezo.trabalhador.adapter.AtividadesSemanaAdapter;
import br.com.jaltezo.trabalhador.model.AtividadeParametrosCustomizaveis;
import br.com.jaltezo.trabalhador.model.AtividadeProdutos;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;
import br.com.jaltezo.trabalhador.model.CamposAtividade;
import br.com.jaltezo.trabalhador.model.Products;
import br.com.jaltezo.trabalhador.model.RecursosAtividade;

import com.google.gson.Gson;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.Date;
import java.util.List;

public class ActivityStateUtils {

    public static void configStatus(Context context, AtividadesSemanaAdapter.ViewHolderItem holder, AtividadesLavouras atividade) {

        System.out.println("configStatus:atividade: " + new Gson().toJson(atividade));
        // Defaults for every row: the bar and the icon are shown and the bar is full at 100. Only
        // the branches that show a percentage lower the progress.
        JaltezoUtils.setVisibility(new View[] {
                holder.progressBar,
                holder.imgStatus
        }, View.VISIBLE);

        holder.progressBar.setProgress(100);
        int QTD_REALIZADOS = 0;
        int QTD_PENDENTES = 0;

        long atividade_codigo = atividade.getCodigo();
        int atividade_activityType = atividade.getActivity_type();

        // Child activities are rows whose atvpaicodigo equals this activity's code and whose
        // activity type matches this one.
        List<AtividadesLavouras> lavFilhos = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = " + atividade_codigo + " and activitytype = " + atividade_activityType);

        boolean isAtividadeAtrasada = atividadeAtrasada(atividade.getAt());
        // qtdAtividadesFilhosRealizados counts children that are closed or no longer in the NEW
        // state, as decided by getQtdAtividadesRealizadas.
        int qtdAtividadeFilho = lavFilhos.size(), qtdAtividadesFilhosRealizados = getQtdAtividadesRealizadas(lavFilhos);

        // Colors are read from resources on every call. cinzaEscuroAtividadesFuturas is used only
        // as the bar background for status "D".
        int green = context.getResources().getColor(R.color.jaltezo_green);
        int yellow = context.getResources().getColor(R.color.jaltezo_yellow);
        int red = context.getResources().getColor(R.color.utility_red);
        int orange = context.getResources().getColor(R.color.jaltezo_machines);
        int cinza = context.getResources().getColor(R.color.pinkish_grey);
        int cinzaEscuroAtividadesFuturas = context.getResources().getColor(R.color.black_12);

        // Forecast activities are judged through their children, and the others through their own
        // items in the else branch.
        if (atividade.isPrevision()) { // Previsão

            holder.txtPercent.setTextColor(cinza);

            // Atrasada, sem status "D" e sem atividades filhas realizadas
            if (isAtividadeAtrasada && (atividade.getStatus() == null || !atividade.getStatus().equals("D")) && qtdAtividadesFilhosRealizados == 0) {

                // Overdue with no finished child: the percent is hidden, a red progress sits over
                // an orange track, and the expired icon is shown.
                holder.txtPercent.setVisibility(View.GONE);
                holder.progressBar.getProgressDrawable().setColorFilter(red, PorterDuff.Mode.SRC_IN);
                holder.progressBar.getBackground().setColorFilter(orange, PorterDuff.Mode.SRC_IN);
                holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));

            } else {

                // Status "D" is excluded from both child branches and from the in-date branch, so
                // such activities always fall through to the planning look at the end of this
                // chain.
                if (qtdAtividadeFilho > 0 && qtdAtividadeFilho == qtdAtividadesFilhosRealizados && (atividade.getStatus() == null || !atividade.getStatus().equals("D"))) { // Todas as atividades filhas realizadas

                    holder.txtPercent.setVisibility(View.GONE);

                    holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));

                } else if (qtdAtividadeFilho > 0 && qtdAtividadesFilhosRealizados < qtdAtividadeFilho && (atividade.getStatus() == null || !atividade.getStatus().equals("D"))) { // Alguma atividade filha não realizada

                    System.out.println("lavFilhos: " + lavFilhos.size());
                    int QTD_TOTAL = 0;
                    for(AtividadesLavouras atividadesLavouras : lavFilhos){

                        // Only children in the NEW or UPDATE state add to the totals. Children in
                        // any other update state are skipped.
                        if(atividadesLavouras.getUpdated() == Var.NEW || atividadesLavouras.getUpdated() == Var.UPDATE) {

                            int[] LISTA_TOTAIS = getCountDadosAtividade(atividadesLavouras);

                            System.out.println("totais: "+LISTA_TOTAIS);

                            QTD_PENDENTES+=LISTA_TOTAIS[0];
                            QTD_REALIZADOS+=LISTA_TOTAIS[1];
                            QTD_TOTAL+=LISTA_TOTAIS[2];

                        }

                    }

                    System.out.println("TOTAIS: QTD_PENDENTES.: " + QTD_PENDENTES + ", QTD_REALIZADOS.: " + QTD_REALIZADOS + ", QTD_TOTAL.: " + QTD_TOTAL);

                    // The percentage is done over done-plus-pending, and the total slot is
                    // ignored. For example, 3 done and 1 pending give 3/4*100 = 75. If both are
                    // zero, the division is 0.0/0.0, which is NaN, and the int cast turns it into
                    // 0, so the row shows 0%.
                    double tarefasConcluidas = QTD_REALIZADOS;
                    double percentualTarefasConcluidas = QTD_PENDENTES + QTD_REALIZADOS;
                    double porcentagemConcluida = (tarefasConcluidas/percentualTarefasConcluidas)*100;

                    System.out.println("porcentagemConcluida: " + (int) porcentagemConcluida);

                    // In this branch the percent text replaces the icon, shown in green over the
                    // green and yellow bar.
                    holder.imgStatus.setVisibility(View.GONE);
                    holder.txtPercent.setVisibility(View.VISIBLE);
                    holder.txtPercent.setTextColor(green);
                    // The int cast truncates, so 66.6 shows as 66%. Any value not above zero
                    // prints 0%.
                    holder.txtPercent.setText( (int) porcentagemConcluida > 0 ? (int) porcentagemConcluida + "%" : "0%");

                    holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.setProgress((int) porcentagemConcluida);

                } else if (!isAtividadeAtrasada && (atividade.getStatus() == null || !atividade.getStatus().equals("D")) && qtdAtividadeFilho == 0) { // Dentro da data e sem atividades filhas

                    holder.txtPercent.setVisibility(View.GONE);
                    holder.progressBar.getProgressDrawable().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));

                } else if(atividade.getStatus() != null && atividade.getStatus().equals("D")){ // Status "D"

                    holder.txtPercent.setVisibility(View.GONE);
                    holder.progressBar.getProgressDrawable().setColorFilter(cinza, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.getBackground().setColorFilter(cinzaEscuroAtividadesFuturas, PorterDuff.Mode.SRC_IN);
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));

                }

            }

        } else { // Não é por previsão

            // A closed non-forecast activity always gets the realized look, whatever its items
            // hold.
            if (atividade.isClosed()) { // se a atividade estiver fechada

                holder.txtPercent.setVisibility(View.GONE);
                holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));

            } else { //se a atividade não estiver fechada

                // This is the activity's own tally: slot 0 is pending, slot 1 is done and slot 2
                // is the total. Slot 2 only decides whether the activity has any items at all.
                int[] LISTA_TOTAIS = getCountDadosAtividade(atividade);

                QTD_PENDENTES = LISTA_TOTAIS[0];
                QTD_REALIZADOS = LISTA_TOTAIS[1];
                int QTD_TOTAL = LISTA_TOTAIS[2];

                System.out.println("TOTAIS: QTD_PENDENTES.: " + QTD_PENDENTES + ", QTD_REALIZADOS.: " + QTD_REALIZADOS + ", QTD_TOTAL.: " + QTD_TOTAL);

                // Being overdue, having status "D" or having at least one counted item is enough
                // to enter here. The else-if below is the exact complement, since the total is
                // never negative, so one of the two always runs.
                if (isAtividadeAtrasada || (atividade.getStatus() != null && atividade.getStatus().equals("D")) || QTD_TOTAL > 0) { // atividade atrasada, com status "D" ou com algum campo

                    if (atividade.getUpdated() == Var.NEW) { // Atividade nova: mostra o percentual concluído

                        JaltezoUtils.setVisibility(new View[] {
                                holder.txtPercent,
                                holder.progressBar
                        }, View.VISIBLE);

                        holder.imgStatus.setVisibility(View.GONE);
                        holder.txtPercent.setTextColor(green);

                        holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                        holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);

                        double tarefasConcluidas = QTD_REALIZADOS;
                        double percentualTarefasConcluidas = QTD_PENDENTES + QTD_REALIZADOS;
                        double porcentagemConcluida = (tarefasConcluidas / percentualTarefasConcluidas) * 100;

                        holder.imgStatus.setVisibility(View.GONE);
                        holder.txtPercent.setVisibility(View.VISIBLE);
                        // The text starts at 0% and is replaced only by a positive truncated
                        // percentage, matching the forecast branch.
                        holder.txtPercent.setText("0%");

                        if ((int) porcentagemConcluida > 0) {
                            holder.txtPercent.setText((int) porcentagemConcluida + "%");
                        }

                        holder.progressBar.setProgress((int) porcentagemConcluida);

                    } else { // atividade já atualizada

                        // Any update state other than NEW lands here and gets the realized icon
                        // with no percentage.
                        holder.txtPercent.setVisibility(View.GONE);
                        holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                        holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                        holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));

                    }

                } else if (!isAtividadeAtrasada && (atividade.getStatus() == null || !atividade.getStatus().equals("D")) && QTD_TOTAL == 0) { // dentro da data e sem campos

                    JaltezoUtils.setVisibility(new View[] {
                            holder.progressBar,
                            holder.imgStatus
                    }, View.VISIBLE);

                    holder.txtPercent.setVisibility(View.GONE);

                    holder.progressBar.getProgressDrawable().setColorFilter(green, PorterDuff.Mode.SRC_IN);
                    holder.progressBar.getBackground().setColorFilter(yellow, PorterDuff.Mode.SRC_IN);
                    // Not overdue, no status "D" and no items: the bar stays full with the
                    // obligatory icon.
                    holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
                }

            }

        }

    }

    //Pega quantidade de atividades filhas finalizadas (Realizado ou Não)
    public static int getQtdAtividadesRealizadas(List<AtividadesLavouras> listaAtividadesLavouras) {

        int contador = 0;

        for(AtividadesLavouras atv : listaAtividadesLavouras) {
            // A child is skipped only when it is still NEW and not closed. Closed children and
            // children in any other update state are counted. An empty list returns 0.
            if(atv.getUpdated() == Var.NEW && !atv.isClosed())
                continue;

            contador++;
        }

        return contador;
    }

    //Compara 'data da atividade' < 'data atual'
    public static boolean atividadeAtrasada(Date date) {

        // Both dates go through the same DateUtilsGlass.formatDateSugar format and are parsed as
        // ints, so the test is a numeric comparison of those values. Equal values count as not
        // late. A formatted value that is not all digits makes parseInt throw
        // NumberFormatException.
        int dateActivity = Integer.parseInt(DateUtilsGlass.formatDateSugar(date));
        int dateCurrent = Integer.parseInt(DateUtilsGlass.formatDateSugar(new Date()));

        System.out.println("atividadeAtrasada (dateActivity < dateCurrent) = (" + dateActivity + " < " + dateCurrent + ")");

        if (dateActivity < dateCurrent)
            return true;

        return false;

    }

    //Conta os itens da atividade: {pendentes, realizados, totais}
    public static int[] getCountDadosAtividade(AtividadesLavouras atividade) {

        int QTD_REALIZADOS = 0;
        int QTD_PENDENTES = 0;
        int QTD_TOTAIS = 0;

        // The specific case is looked up once here, for the product loop, where the
        // commercialization and buy cases add a second check per final product.
        String KIND_ACTIVITY = NewAtividadeAux.getSubTiposAtividades(atividade.getSub_kind_activity()).getSpecific_case();

        long atividade_codigo = atividade.getCodigo();

        // All four lists are keyed by atvcodigo equal to the activity's code. Custom parameters
        // are further limited to rows with deletable = 0.
        List<CamposAtividade> lstCampos = Select.from(CamposAtividade.class).where(Condition.prop("atvcodigo").eq(atividade_codigo)).list();
        List<RecursosAtividade> lstRecursos = Select.from(RecursosAtividade.class).where(Condition.prop("atvcodigo").eq(atividade_codigo)).list();
        List<AtividadeProdutos> lstProdutos = Select.from(AtividadeProdutos.class).where(Condition.prop("atvcodigo").eq(atividade_codigo)).list();
        List<AtividadeParametrosCustomizaveis> lstParametrosCustomizaveis = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, " deletable = 0 and atvcodigo = " + atividade_codigo);

        // For day, crop and operational types, the activity's own size counts as one item, either
        // done or pending, but it is never added to the total.
        if(atividade.getActivity_type() == Var.DAY_ACTIVITY || atividade.getActivity_type() == Var.CROP_ACTIVITY || atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {
            if(atividade.isRealizarTamanhoAtividade()) {
                QTD_REALIZADOS++;
            } else {
                QTD_PENDENTES++;
            }
        }

        System.out.println("QTD_PENDENTES1: " + QTD_PENDENTES);

        // Each field adds one to the total. Statuses other than CHECKED or UNCHECKED raise only
        // the total.
        for(CamposAtividade ca : lstCampos) {

            QTD_TOTAIS++;

            if(ca.getStatus() == Var.CHECKED) {
                QTD_REALIZADOS++;
            }
            else if(ca.getStatus() == Var.UNCHECKED) {
                QTD_PENDENTES++;
            }

        }

        System.out.println("QTD_PENDENTES2: " + QTD_PENDENTES);

        for(RecursosAtividade ra : lstRecursos) {

            // A resource of value type "V" holds one check. Every other type holds a start check
            // and an end check and adds 2 to the total. For example, one non-V resource with start
            // CHECKED and end UNCHECKED gives total 2, done 1 and pending 1.
            if(ra.getReca_tipovalor().equals("V")) { // Valor

                QTD_TOTAIS++;

                if (ra.getReca_chkhrinicio() == Var.CHECKED)
                    QTD_REALIZADOS++;
                else if (ra.getReca_chkhrinicio() == Var.UNCHECKED)
                    QTD_PENDENTES++;

            } else {

                QTD_TOTAIS += 2;

                if (ra.getReca_chkhrinicio() == Var.CHECKED)
                    QTD_REALIZADOS++;
                else if (ra.getReca_chkhrinicio() == Var.UNCHECKED)
                    QTD_PENDENTES++;

                if (ra.getReca_chkhrfim() == Var.CHECKED)
                    QTD_REALIZADOS++;
                else if (ra.getReca_chkhrfim() == Var.UNCHECKED)
                    QTD_PENDENTES++;
            }

        }

        System.out.println("QTD_PENDENTES3: " + QTD_PENDENTES);

        // Custom parameters add to done or pending but never to the total.
        for(AtividadeParametrosCustomizaveis ap : lstParametrosCustomizaveis){

            if(ap.getChkitem() == Var.CHECKED)
                QTD_REALIZADOS++;
            else if(ap.getChkitem() == Var.UNCHECKED)
                QTD_PENDENTES++;

        }

        System.out.println("QTD_PENDENTES4: " + QTD_PENDENTES);

        System.out.println("lstProdutos: " + lstProdutos.size());

        for(AtividadeProdutos atvp : lstProdutos) {

            QTD_TOTAIS++;
            // Takes the first product whose codigo matches the item's product code. It is read
            // only in the operational case.
            Products product = (Products) Select.from(Products.class).where(Condition.prop("codigo").eq(atvp.getProd_codigo())).list().get(0);

            // Operação agrícola
            if(atividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY){

                if(atvp.getAtvp_chkcampoa() == Var.CHECKED)
                    QTD_REALIZADOS++;
                else if(atvp.getAtvp_chkcampoa() == Var.UNCHECKED)
                    QTD_PENDENTES++;

                // Check B applies only to final products in commercialization or buy activities.
                boolean isCheckB = (product.isProd_final() && ((KIND_ACTIVITY.equals("commercialization") || KIND_ACTIVITY.equals("buy")))) ? true : false;

                if (isCheckB) {

                    // On a closed activity, check B counts as done regardless of its stored value.
                    if (atividade.isClosed()) {

                        QTD_REALIZADOS++;

                    } else if (atvp.getAtvp_chkcampob() == Var.CHECKED)
                        QTD_REALIZADOS++;
                    else if (atvp.getAtvp_chkcampob() == Var.UNCHECKED)
                        QTD_PENDENTES++;

                }

                System.out.println("QTD_PENDENTES4-0: " + QTD_PENDENTES);

            }
            else {

                    System.out.println("atvp: " + new Gson().toJson(atvp));
                    // Non-operational activities use only check A for each product.
                    if (atvp.getAtvp_chkcampoa() == Var.CHECKED)
                        QTD_REALIZADOS++;
                    else if(atvp.getAtvp_chkcampoa() == Var.UNCHECKED)
                        QTD_PENDENTES++;

                System.out.println("QTD_PENDENTES4-1: " + QTD_PENDENTES);

            }

        }

        System.out.println("QTD_PENDENTES5: " + QTD_PENDENTES);

        // Callers rely on this order: index 0 is pending, 1 is done and 2 is the total.
        return new int[] {
                QTD_PENDENTES,
                QTD_REALIZADOS,
                QTD_TOTAIS
        };

    }

}
