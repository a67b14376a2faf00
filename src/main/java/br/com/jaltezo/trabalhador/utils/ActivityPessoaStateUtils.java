/*
 * Computes progress indicators for a worker's farm activities and paints them on a list row.
 * searchAtividades loads the activities in which the worker is a 'people' resource. configStatus
 * walks those activities and, for each one or its child activities, calls getCountDadosAtividade
 * to tally pending, completed and total checklist items from fields, resources, products and
 * custom parameters in the local Sugar ORM tables. atividadeAtrasada decides lateness for both the
 * item counts and the row status. configStatus then either hides the indicators for an empty list
 * or picks one of five looks: late, realized, planned, discarded or a completion percentage.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityPessoaStateUtils {

    /**
     * Returns {pending, completed, total, late} for one activity, where late is 0 or 1. Some
     * sources (the size flag, custom parameters and operational products) move pending or
     * completed without touching total, so total is not necessarily pending plus completed.
     */
    public static int[] getCountDadosAtividade(AtividadesLavouras atividadesLavoura) {
        int QTD_PENDENTES_ACTIVITY = 0;
        int QTD_CONCLUIDAS_ACTIVITY = 0;
        int QTD_TOTAL_ACTIVITY = 0;
        int QTD_ATRASADA = 0;

        //identifica se a atividade está atrasada
        if (ActivityPessoaStateUtils.atividadeAtrasada(atividadesLavoura.getAt())) {
            QTD_ATRASADA++;
        }

        long codigo = atividadesLavoura.getCodigo();

        // Fields, resources and products are all matched on atvcodigo equal to this activity's
        // codigo.
        List<CamposAtividade> camposAtividades = Select.from(CamposAtividade.class).where(Condition.prop("atvcodigo").eq(codigo)).list();
        List<RecursosAtividade> recursosAtividades = Select.from(RecursosAtividade.class).where(Condition.prop("atvcodigo").eq(codigo)).list();
        List<AtividadeProdutos> produtosAtividades = Select.from(AtividadeProdutos.class).where(Condition.prop("atvcodigo").eq(codigo)).list();
        // Only custom parameters with deletable = 0 for this activity are counted.
        List<AtividadeParametrosCustomizaveis> atividadesCustomizadas = AtividadeParametrosCustomizaveis.find(AtividadeParametrosCustomizaveis.class, " deletable = 0 and atvcodigo = " + codigo);

        // The sub kind's specific case is read once here and is used only by the operational
        // product rule for field B below.
        String specificCase = NewAtividadeAux.getSubTiposAtividades(atividadesLavoura.getSub_kind_activity()).getSpecific_case();

        for (int i = 0; i < camposAtividades.size(); i++) {
            CamposAtividade atividadesCampo = camposAtividades.get(i);
            // UNKNOW fields stay out of total. Only CHECKED and UNCHECKED move completed or
            // pending, so a field with any other status raises total only.
            if (atividadesCampo.getStatus() != Var.UNKNOW) {
                QTD_TOTAL_ACTIVITY = QTD_TOTAL_ACTIVITY + 1;
            }
            if (atividadesCampo.getStatus() == Var.CHECKED) {
                QTD_CONCLUIDAS_ACTIVITY++;
            } else if (atividadesCampo.getStatus() == Var.UNCHECKED) {
                QTD_PENDENTES_ACTIVITY++;
            }
        }
        // The size flag always adds exactly one to completed or to pending, and nothing to total.
        if (atividadesLavoura.isRealizarTamanhoAtividade()) {
            QTD_CONCLUIDAS_ACTIVITY++;
        } else {
            QTD_PENDENTES_ACTIVITY++;
        }
        System.out.println("QTD_TOTAL1: " + QTD_TOTAL_ACTIVITY);

        for (int i = 0; i < recursosAtividades.size(); i++) {
            RecursosAtividade recursosAtividade = recursosAtividades.get(i);

            System.out.println("recurso: " + new Gson().toJson(recursosAtividade));

            // Resources of type "D" carry a start and an end check; all other resources carry only
            // the start check. Each CHECKED or UNCHECKED check adds one to total and one to
            // completed or pending, while other values count nothing. Example: a "D" resource with
            // start CHECKED and end UNCHECKED adds 2 to total, 1 to completed and 1 to pending.
            if (recursosAtividade.getReca_tipovalor().equals("D")) {
                if (recursosAtividade.getReca_chkhrinicio() == Var.CHECKED) {
                    QTD_TOTAL_ACTIVITY++;
                    QTD_CONCLUIDAS_ACTIVITY++;
                } else if (recursosAtividade.getReca_chkhrinicio() == Var.UNCHECKED) {
                    QTD_TOTAL_ACTIVITY++;
                    QTD_PENDENTES_ACTIVITY++;
                }

                if (recursosAtividade.getReca_chkhrfim() == Var.CHECKED) {
                    QTD_TOTAL_ACTIVITY++;
                    QTD_CONCLUIDAS_ACTIVITY++;
                } else if (recursosAtividade.getReca_chkhrfim() == Var.UNCHECKED) {
                    QTD_TOTAL_ACTIVITY++;
                    QTD_PENDENTES_ACTIVITY++;
                }
            } else {
                if (recursosAtividade.getReca_chkhrinicio() == Var.CHECKED) {
                    QTD_CONCLUIDAS_ACTIVITY++;
                    QTD_TOTAL_ACTIVITY++;
                } else if (recursosAtividade.getReca_chkhrinicio() == Var.UNCHECKED) {
                    QTD_PENDENTES_ACTIVITY++;
                    QTD_TOTAL_ACTIVITY++;
                }
            }
        }

        // Custom parameters only shift completed or pending and are never added to total.
        for (AtividadeParametrosCustomizaveis parametro : atividadesCustomizadas) {
            if (parametro.getChkitem() == Var.CHECKED) {
                QTD_CONCLUIDAS_ACTIVITY++;
            } else if (parametro.getChkitem() == Var.UNCHECKED) {
                QTD_PENDENTES_ACTIVITY++;
            }
        }

        System.out.println("QTD_TOTAL2: " + QTD_TOTAL_ACTIVITY);

        for (int i = 0; i < produtosAtividades.size(); i++) {
            AtividadeProdutos produtos = produtosAtividades.get(i);

            // For operational activities, field A is read for every product as a raw value: 0
            // counts as pending, 1 as completed and anything else is ignored. None of this branch
            // raises total.
            if (atividadesLavoura.getActivity_type() == Var.OPERATIONAL_ACTIVITY) {


                // Takes the first catalogue product whose codigo equals the product code, because
                // its final flag decides whether field B counts.
                Products p = Select.from(Products.class).where(Condition.prop("codigo").eq(produtos.getProd_codigo())).list().get(0);
                switch (produtos.getAtvp_chkcampoa()) {
                    case 0: {
                        QTD_PENDENTES_ACTIVITY++;
                        break;
                    }
                    case 1: {
                        QTD_CONCLUIDAS_ACTIVITY++;
                        break;
                    }
                    default:
                        break;
                }

                // o campo B so conta para produtos de origem que nao sao finais ou que sao finais de casos especificos
                if (!produtos.isOrigin() || p.isProd_final() && (!p.isProd_final() || !specificCase.equals("productivity") && !specificCase.equals("productivity_2") && !specificCase.equals("commercialization") && !specificCase.equals("buy"))) {
                    continue;
                }

                switch (produtos.getAtvp_chkcampob()) {
                    case 0: {
                        QTD_PENDENTES_ACTIVITY++;
                        break;
                    }
                    case 1: {
                        QTD_CONCLUIDAS_ACTIVITY++;
                        break;
                    }
                    default:
                        break;
                }

            } else {
                // For other activity types, products without a type are skipped entirely. Type "D"
                // counts fields A and B, and any other type counts only A, each counted check also
                // raising total.
                if (produtos.getAtvp_tipo() == null) {
                    continue;
                }

                if (produtos.getAtvp_tipo().equals("D")) {
                    if (produtos.getAtvp_chkcampoa() == Var.CHECKED) {
                        QTD_CONCLUIDAS_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    } else if (produtos.getAtvp_chkcampoa() == Var.UNCHECKED) {
                        QTD_PENDENTES_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    }

                    if (produtos.getAtvp_chkcampob() == Var.CHECKED) {
                        QTD_CONCLUIDAS_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    } else if (produtos.getAtvp_chkcampob() == Var.UNCHECKED) {
                        QTD_PENDENTES_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    }
                } else {
                    if (produtos.getAtvp_chkcampoa() == Var.CHECKED) {
                        QTD_CONCLUIDAS_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    } else if (produtos.getAtvp_chkcampoa() == Var.UNCHECKED) {
                        QTD_PENDENTES_ACTIVITY++;
                        QTD_TOTAL_ACTIVITY++;
                    }
                }
            }
        }

        System.out.println("QTD_TOTAL3: " + QTD_TOTAL_ACTIVITY);

        return new int[]{QTD_PENDENTES_ACTIVITY, QTD_CONCLUIDAS_ACTIVITY, QTD_TOTAL_ACTIVITY, QTD_ATRASADA};
    }

    /**
     * Both dates go through the same formatter and are compared as integers, so the activity is
     * late only when its formatted value is strictly smaller than today's. The same day is never
     * late, and a non-numeric format would throw NumberFormatException.
     */
    public static boolean atividadeAtrasada(Date dataAtividade) {
        int dateActivity = Integer.parseInt(DateUtilsGlass.formatDateSugar(dataAtividade));
        int dateCurrent = Integer.parseInt(DateUtilsGlass.formatDateSugar(new Date()));

        System.out.println("atividadeAtrasada (dateActivity < dateCurrent) = (" + dateActivity + " < " + dateCurrent + ")");

        return dateActivity < dateCurrent;
    }

    /**
     * Aggregates the worker's activities matching the extra SQL filter in query, then recolours
     * the holder's progress bar, status icon and percent text.
     */
    public static void configStatus(Context context, AtividadesSemanaAdapter.ViewHolderItem holder, long codigoTrabalhador, String query) {

        // define o icone, a cor e a porcentagem do status a partir das atividades do trabalhador
        Log.e("LOG","configStatus");
        // The bar and icon start visible and full, so the later branches only need to recolour
        // them, swap the icon or hide them.
        JaltezoUtils.setVisibility(new View[]{holder.progressBar, holder.imgStatus}, View.VISIBLE);
        holder.progressBar.setProgress(100);

        int GREEN_COLOR = context.getResources().getColor(R.color.jaltezo_green);
        int YELLOW_COLOR = context.getResources().getColor(R.color.jaltezo_yellow);
        int RED_COLOR = context.getResources().getColor(R.color.utility_red);
        int MACHINES_COLOR = context.getResources().getColor(R.color.jaltezo_machines);
        int GRAY_COLOR = context.getResources().getColor(R.color.pinkish_grey);
        context.getResources().getColor(R.color.black_12);

        // An empty list, which also covers a failed query in searchAtividades, hides bar, icon and
        // percent and leaves the row without status.
        List<AtividadesLavouras> lstAtividades = searchAtividades(context, codigoTrabalhador, query);
        Log.e("LOG","lstAtividades: "+lstAtividades.size());
        if (lstAtividades.size() == 0) {
            JaltezoUtils.setVisibility(new View[]{holder.progressBar, holder.imgStatus, holder.txtPercent}, View.GONE);
            return;
        }



        //PEGA DADOS DO FILTRO
        int QTD_TOTAL = 0;
        int QTD_DESCARTADAS = 0;
        int QTD_ATRASADA = 0;
        int QTD_CONCLUIDAS = 0;
        int QTD_PENDENTES = 0;
        int QTD_PLANEJADAS = 0;
        int QTD_REALIZADAS_CONCLUIDAS = 0;
        int QTD_REALIZADAS_ABERTAS = 0;
        int QTD_REALIZADOS = 0;
        int QTD_PENDENTE = 0;
        int QTD_REC_CONCLUIDOS_REALIZACAO = 0;
        int QTD_REC_PLANEJADASAINDAASSOCIAR_REALIZADA = 0;
        int QTD_REC_PLANEJAMENTONAODESCONSIDERADO_NAOREALIZADO = 0;

        for (AtividadesLavouras atividadesLavouras : lstAtividades) {
            int[] dadosPrincipais = getCountDadosAtividade(atividadesLavouras);
            long codigo = atividadesLavouras.getCodigo();
            int activityType = atividadesLavouras.getActivity_type();
            // Children are the activities whose atvpaicodigo is this codigo and whose activity
            // type matches the parent's.
            List<AtividadesLavouras> items = AtividadesLavouras.find(AtividadesLavouras.class, " atvpaicodigo = " + codigo + " and activitytype = " + activityType);

            //ATIVIDADES SEM FILHAS
            if (items.size() == 0) {
                // Without children, a non-planned activity contributes its own pending and
                // completed items to the percentage.
                if (!atividadesLavouras.isPrevision()) {
                    QTD_PENDENTE += dadosPrincipais[0];
                }
                //CONTAR SOMENTE O EXECUTADO E NÃO O PLANEJADO!
                if (!atividadesLavouras.isPrevision()){
                    QTD_REC_CONCLUIDOS_REALIZACAO += dadosPrincipais[1];
                }

                // A planned activity with null status contributes its whole item total to the
                // denominator as planned work not yet realized.
                if (atividadesLavouras.getStatus() == null && atividadesLavouras.isPrevision()) {
                    QTD_REC_PLANEJAMENTONAODESCONSIDERADO_NAOREALIZADO += dadosPrincipais[2];
                }

            } else {
                // With children, the parent's own item counts are not used. Only children with
                // null status add their pending and completed items.
                for (AtividadesLavouras itemAtividade : items) {
                    int[] dadosFilhos = getCountDadosAtividade(itemAtividade);
                    if (itemAtividade.getStatus() == null) {

                        QTD_PENDENTE += dadosFilhos[0];

                        QTD_REC_CONCLUIDOS_REALIZACAO += dadosFilhos[1];

                    }
                }
            }

            // QTD_TOTAL counts activities, not items. Each activity then lands in exactly one of
            // discarded, late, pending or concluded, so those four always sum to QTD_TOTAL.
            QTD_TOTAL++;

            boolean isUpdatedCorrect = atividadesLavouras.getUpdated() == Var.UPDATED ? true : false;
            //controle de editado descartado
            if (atividadesLavouras.getStatus() != null && !atividadesLavouras.getStatus().equals("") && atividadesLavouras.getStatus().equals("D")) {
                // Status "D" is tested first, so a discarded activity is never counted as late
                // even when its date has passed.
                QTD_DESCARTADAS++;
            } else if (ActivityPessoaStateUtils.atividadeAtrasada(atividadesLavouras.getAt())) {
                QTD_ATRASADA++;
            } else {
                // Only an activity still NEW and not closed is pending; every other non-late,
                // non-discarded activity counts as concluded.
                boolean isUpdatedNotClosed = atividadesLavouras.getUpdated() == Var.NEW && !atividadesLavouras.isClosed();
                if (isUpdatedNotClosed) {
                    QTD_PENDENTES++;
                } else {
                    QTD_CONCLUIDAS++;
                }

                // Planned activities without children also count toward
                // QTD_REC_PLANEJADASAINDAASSOCIAR_REALIZADA, which the planned branch compares to
                // the total.
                if (atividadesLavouras.isPrevision()) {
                    QTD_PLANEJADAS++;
                    if (items.size() == 0) {
                        QTD_REC_PLANEJADASAINDAASSOCIAR_REALIZADA++;
                    }
                } else {
                    QTD_REALIZADOS++;
                    // Realized activities split by the updated flag: NEW means still open, and any
                    // other value means concluded.
                    if (atividadesLavouras.getUpdated() != Var.NEW) {
                        QTD_REALIZADAS_CONCLUIDAS++;
                    } else {
                        QTD_REALIZADAS_ABERTAS++;
                    }
                }
            }
        }

        System.out.println("QTD_TOTAL: " + QTD_TOTAL);
        System.out.println("QTD_DESCARTADAS: " + QTD_DESCARTADAS);
        System.out.println("QTD_ATRASADA: " + QTD_ATRASADA);
        System.out.println("QTD_CONCLUIDAS: " + QTD_CONCLUIDAS);
        System.out.println("QTD_REALIZADAS_CONCLUIDAS: " + QTD_REALIZADAS_CONCLUIDAS);
        System.out.println("QTD_PENDENTES: " + QTD_PENDENTES);
        System.out.println("QTD_PLANEJADAS: " + QTD_PLANEJADAS);
        System.out.println("QTD_REALIZADOS: " + QTD_REALIZADOS);
        System.out.println("QTD_REALIZADAS_ABERTAS: " + QTD_REALIZADAS_ABERTAS);


        // Percent text starts hidden, and only the final branch shows it.
        holder.txtPercent.setVisibility(View.GONE);
        // Branches are tested in order, so a single late activity turns the whole row red whatever
        // the other counts are.
        if (QTD_ATRASADA > 0) {
            //ATRASADA
            holder.txtPercent.setVisibility(View.GONE);
            holder.progressBar.getProgressDrawable().setColorFilter(
                    RED_COLOR, PorterDuff.Mode.SRC_IN);
            holder.progressBar.getBackground().setColorFilter(
                    MACHINES_COLOR, PorterDuff.Mode.SRC_IN);
            holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_expired));
        } else if (QTD_TOTAL == QTD_CONCLUIDAS && QTD_DESCARTADAS == 0  && QTD_PLANEJADAS == 0) {
            //REALIZADA - VERDE FOLHA TOTAL
            holder.txtPercent.setVisibility(View.GONE);
            // Reached only with no late activity. Every activity must be concluded, which also
            // rules out discarded ones, and none may be planned.
            holder.progressBar.getProgressDrawable().setColorFilter(
                    GREEN_COLOR, PorterDuff.Mode.SRC_IN);
            holder.progressBar.getBackground().setColorFilter(
                    GREEN_COLOR, PorterDuff.Mode.SRC_IN);
            holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_realized));

        } else if (QTD_PLANEJADAS == QTD_TOTAL && QTD_REC_PLANEJADASAINDAASSOCIAR_REALIZADA == QTD_TOTAL) {
            //PLANEJADA - AMARELO PLANO
            holder.txtPercent.setVisibility(View.GONE);

            // Every activity is planned and none has children. Example: 3 planned activities
            // without children give 3 == 3 and 3 == 3.
            holder.progressBar.getProgressDrawable().setColorFilter(
                    YELLOW_COLOR, PorterDuff.Mode.SRC_IN);
            holder.progressBar.getBackground().setColorFilter(
                    YELLOW_COLOR, PorterDuff.Mode.SRC_IN);
            holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_obligatory));
        } else if (QTD_DESCARTADAS == QTD_TOTAL) {
            //DESCARTADA - CINZA PLANO
            holder.txtPercent.setVisibility(View.GONE);
            // Every activity in the list is discarded.
            holder.progressBar.getProgressDrawable().setColorFilter(
                    GRAY_COLOR, PorterDuff.Mode.SRC_IN);
            holder.progressBar.getBackground().setColorFilter(
                    GRAY_COLOR, PorterDuff.Mode.SRC_IN);
            holder.imgStatus.setBackground(context.getResources().getDrawable(R.mipmap.ic_status_planning));

        } else {

            System.out.println("QTD_REC_CONCLUIDOS_REALIZACAO: "+QTD_REC_CONCLUIDOS_REALIZACAO+" - QTD_REC_PENDENTES_REALIZACAO: "+QTD_PENDENTE+" - QTD_REC_PLANEJAMENTONAODESCONSIDERADO_NAOREALIZADO: "+QTD_REC_PLANEJAMENTONAODESCONSIDERADO_NAOREALIZADO);

            // Percent is completed items over completed, pending and planned-not-realized items,
            // truncated to int. Example: 3 completed, 1 pending and 0 planned give 3 / 4 * 100 =
            // 75. When all three are 0, the division yields NaN, which the int cast turns into 0.
            int percent = (int) ((double) QTD_REC_CONCLUIDOS_REALIZACAO / (double) (QTD_REC_CONCLUIDOS_REALIZACAO + QTD_PENDENTE + QTD_REC_PLANEJAMENTONAODESCONSIDERADO_NAOREALIZADO) * 100);
            //PENDENTE - AMARELO COM PREENCHIMENTO
            holder.imgStatus.setVisibility(View.GONE);
            holder.txtPercent.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            // Any result not above 0 is shown as "0%".
            if (percent > 0) {
                holder.txtPercent.setText(percent + "%");
            } else {
                holder.txtPercent.setText("0%");
            }
            // The bar length follows the percentage, with a green fill drawn over a yellow track.
            holder.progressBar.setProgress(percent);
            holder.progressBar.getProgressDrawable().setColorFilter(GREEN_COLOR, PorterDuff.Mode.SRC_IN);
            holder.progressBar.getBackground().setColorFilter(YELLOW_COLOR, PorterDuff.Mode.SRC_IN);
        }

    }
    /**
     * Returns the worker's activities ordered by date ascending, or an empty list when the query
     * fails.
     */
    public static List<AtividadesLavouras> searchAtividades(Context context, long codigoTrabalhador, String query) {

        List<AtividadesLavouras> lstAtividades = null;
        //-- APENAS ATIVIDADES EM QUE O TRABALHADOR ESTA ASSOCIADO COMO RECURSO

        try {
            // Inner query keeps activities that are either not of the crop type or are still NEW,
            // and that have a 'people' resource with the worker's code. The query argument is
            // appended raw after these conditions, so it must be empty or continue the where
            // clause, for example starting with " and".
            String[] sql = {" select atv.codigo from ATIVIDADES_LAVOURAS atv where 1=1" +
                    " and (atv.activitytype != "+Var.CROP_ACTIVITY+" or atv.updated = "+Var.NEW+")" +
                    " and exists( select 1 from RECURSOS_ATIVIDADE rec where 1=1 and rec.atvcodigo = atv.codigo and rec.recatipo = 'people' and rec.recarecursocodigo = " + codigoTrabalhador + ")" + query};
            // Outer query fetches the full records for those codes, earliest date first.
            lstAtividades = AtividadesLavouras.find(AtividadesLavouras.class, " codigo in (" + sql[0] + ") order by at asc");
        } catch (Exception e) {
            // Any exception yields an empty list, which configStatus treats the same as a worker
            // with no activities.
            lstAtividades = new ArrayList<>();
        }
        return lstAtividades;
    }
}
