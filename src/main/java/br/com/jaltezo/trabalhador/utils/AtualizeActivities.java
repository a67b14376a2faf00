/*
 * Sends one locally changed activity record to the web API and stores the server's answer in the
 * local database. syncActivity takes the path from getURLAtualizeActivity and the verb from
 * getTypePutRequestActivity. Both are chosen by activity type and the updated flag, so for every
 * listed type a PUT happens exactly when the extern code is appended to the path. On success the
 * local row is deleted and the server copy is stored under the server id. An aggregated response
 * is followed by getDayActivity, which fetches the day activity by that id, and the static
 * atv_codigo is moved from the old local code to the new id.
 */
package br.com.jaltezo.trabalhador.utils;

import android.content.Context;
import android.util.Log;

import br.com.jaltezo.trabalhador.NewAtividadeAux;
import br.com.jaltezo.trabalhador.model.AtividadesLavouras;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe utilizada para sincronizar as atividades com a API
 */
public class AtualizeActivities {

    public static long activity_type;
    /**
     * When syncActivity syncs the record whose local code equals this value, it is set to the
     * server id, so it keeps naming the same activity after the local row is replaced.
     */
    public static long atv_codigo;

    /**
     * Efetua requisição POST ou PUT para um salvar ou fazer o UPDATE na API
     * @param activity_base = Objeto local sem sincronizar
     * @return Retorna HashMap com 'success', 'error', 'newid'
     */
    public static Map<String,Object> syncActivity(Context context, AtividadesLavouras activity_base){
        // Any exception escaping this block yields a map holding "success" false and the
        // exception as "error", with no "newid".
        try{
            System.out.println("syncActivity: " + activity_base);
            HttpUtils uti    = new HttpUtils();
            // Kept before the request because the local row is deleted on success; it is the old
            // key passed to switchClonesDadById and compared with atv_codigo.
            long codigo_aux  = activity_base.getCodigo();
            String url       = getURLAtualizeActivity(activity_base);
            String json      = CreateJsonAtualize.serializeActivityJson(activity_base);
            boolean sent_put = getTypePutRequestActivity(activity_base); //if true = put else post

            Log.e("activity", "url: " + url);
            Log.e("activity", "body: " + json);
            Log.e("activity", "PUT: " + sent_put);

            String retorno;
            // ok starts true, so a body that Gson parses to null returns success true with newid
            // 0.
            boolean ok      = true;
            String message  = "";
            long add_id     = 0;

            if(sent_put){
                retorno  = uti.put(url, JaltezoUtils.getHeaders(context),json);
            } else {
                retorno = uti.post(url, JaltezoUtils.getHeaders(context),json);
            }

            Log.e("activity", "retorno: " + retorno);

            // Numbers in this map are read through String.valueOf and Double.parseDouble below, so
            // both 200 and 200.0 give 200.
            Map<String, Object>  retornoJSON = HttpUtils.gsonBuilder().fromJson(retorno, new TypeToken<Map<String, Object>>() {}.getType());
            Log.e("activity", "RETORNO REQUEST: " + retornoJSON);

            if (retornoJSON != null) {
                Log.e("activity", "RETORNO REQUEST: " + retornoJSON);

                if (retornoJSON.get("errors") != null) {
                    // The error list is flattened to text by dropping the brackets, e.g. [name is
                    // blank] becomes name is blank.
                    message = String.valueOf(retornoJSON.get("errors")).replace("[", "").replace("]", "");
                    // A NEW record stays NEW so the retry is still a POST without extern code; any
                    // other state becomes UPDATE so the retry uses PUT.
                    activity_base.setUpdated(activity_base.getUpdated() == Var.NEW ? Var.NEW : Var.UPDATE);
                    activity_base.setErrormessage("*" + message);
                    activity_base.save();
                    ok = false;
                } else {

//                  if request is ok,
                    long ret_code = 200;
                    if (retornoJSON.get("status") != null) {
                        ret_code = (long) Double.parseDouble(String.valueOf(retornoJSON.get("status")));

//                      conditional for error status
                        if (ret_code != 200) {
                            message = "01 - Erro do servidor WEB: " + ret_code;
                            activity_base.setErrormessage("*" + message);
                            activity_base.save();
                            ok = false;
                        }
                    }

//                  if everything is fine
                    if (ret_code == 200){
                        try{
                            // An aggregated response carries day_crop_activity_ids; other
                            // responses carry the activity under a type-named key, handled in the
                            // catch below.
                            Map<String, Object> retornoDados = (Map<String, Object>) retornoJSON.get("aggregated_activity");
//                          response aggregated_activity
                            if (retornoDados != null) {
                                Log.e("activity", "aggregated_activity != null");
                                // The local row is deleted here; the server copy is written by
                                // getDayActivity under the new id.
                                NewAtividadeAux.deleteAtividade(activity_base);
                                List<Object> idsretorno = (List<Object>) retornoDados.get("day_crop_activity_ids");
                                // Only the first entry of day_crop_activity_ids becomes the new
                                // id; an empty list throws and ends as Erro 08.
                                add_id = (long) Double.parseDouble(String.valueOf(idsretorno.get(0)));
                                if (codigo_aux == atv_codigo) atv_codigo = add_id;
                                JaltezoUtils.switchClonesDadById(codigo_aux, add_id);
                                Map<String, Object> dayActivity = getDayActivity(context, add_id, json, codigo_aux);
                                // Final success follows the follow-up GET, so a failed fetch marks
                                // the whole sync as failed even though the server accepted the
                                // request.
                                ok = (Boolean) dayActivity.get("success");
                                if (dayActivity.get("error") != null) {
                                    message = String.valueOf(dayActivity.get("error"));
                                }
                            }else{
                                Log.e("activity", "aggregated_activity == null");
                                // Jumps to the catch below, which handles responses without
                                // aggregated_activity; the "day" message tells this case apart
                                // from real failures.
                                throw new Exception("day");
                            }
                        } catch(Exception ex){
                            // Any other exception from the block above, such as a wrong value
                            // type, is reported as Erro 08.
                            if (ex.getMessage().equals("day")){
                                String nametype = "day_aggregated_activity";
                                // Types 1, 2 and 3 read other_activity, machine_activity and
                                // building_activity; every other type reads
                                // day_aggregated_activity.
                                switch (activity_base.getActivity_type()) {
                                    case 1: nametype = "other_activity"; break;
                                    case 2: nametype = "machine_activity"; break;
                                    case 3: nametype = "building_activity"; break;
                                }

                                Map<String, Object> content = (Map<String, Object>) retornoJSON.get(nametype);
                                // response normal activity
                                if (content != null) {
                                    NewAtividadeAux.deleteAtividade(activity_base);
                                    // Here the new id is the object's own id field, e.g. 42.0
                                    // becomes 42.
                                    add_id = (long) Double.parseDouble(String.valueOf(content.get("id")));
                                    if (codigo_aux == atv_codigo) atv_codigo = add_id;
                                    JaltezoUtils.switchClonesDadById(codigo_aux, add_id);

                                    // The day key is stored with saveDayActivity and the three
                                    // typed keys with saveAnotherActivity.
                                    if (nametype.equals("day_aggregated_activity")){
                                        JaltezoUtils.saveDayActivity(content, true);
                                    } else {
                                        JaltezoUtils.saveAnotherActivity(content, true);
                                    }
                                } else {
                                    // Unlike the errors and status branches, this failure writes
                                    // no error message to the local record.
                                    message = "Erro 02 - Erro no servidor WEB: '" + nametype + "' nula";
                                    ok = false;
                                }
                            } else {
                                ex.printStackTrace();
                                message = "Erro 08 - Exception: " + ex.toString();
                                ok = false;
                            }
                        }
                    }
                }
            }
            Map<String,Object> map = new HashMap<>();
            map.put("success",ok);
            map.put("error",message);
            // newid is only present on success, so callers must check success before reading it.
            if (ok){
                map.put("newid",add_id);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print("e: " + e.toString());
            Map<String,Object> map = new HashMap<>();
            map.put("success",false);
            map.put("error", "Erro 08 - Exception: " + e.toString());
            return map;
        }
    }

    /**
     * Função para pegar os dados de 'day_aggregated_activity' do servidor, e inserir na base local
     * @param id = ID que será efetuado o request no servidor
     * @param currentjson = JSON enviado na requisição (não utilizado)
     * @param currentcodigo = Código local antigo caso o id for novo
     * @return Retorna HashMap(true) ou HashMap(false) caso houver erro
     */
    public static Map<String,Object> getDayActivity(Context context, long id,String currentjson,long currentcodigo) {
        Log.e("activity", "getDayActivity: " + id);
        try {
            Map<String,Object> map = new HashMap<>();
            // Starts as success; only a non-200 status or an exception turns it false, so a body
            // that parses to null also returns success.
            map.put("success",true);

            HttpUtils uti = new HttpUtils();
            String result = uti.getUrl("api/v1/day_crop_activities/" + id, JaltezoUtils.getHeaders(context));
            Map<String, Object> retornoJSON = HttpUtils.gsonBuilder().fromJson(result, new TypeToken<Map<String, Object>>() {}.getType());

            if (retornoJSON != null) {
                if (retornoJSON.get("status") != null) {

//                      ret_code eh o status da requisição
                    long ret_code = (long) Double.parseDouble(String.valueOf(retornoJSON.get("status")));
//                      if request ok, colocar na tabela db
                    if (ret_code == 200) {
                        Map<String, Object> retornoDados = (Map<String, Object>) retornoJSON.get("day_aggregated_activity");
                        // Stores the day_aggregated_activity object as Var.DAY_ACTIVITY, passing
                        // the old local code as the last argument.
                        JaltezoUtils.removeAndSave(retornoDados, false, false, Var.DAY_ACTIVITY, currentcodigo);
                    } else {
                        map.put("success",false);
                        map.put("error", "Erro 99 - Erro no retorno do servidor WEB: " + ret_code);
                    }
                } else {
                    // A response without status is treated as data; only on this path does
                    // carregaMapListas run before the save.
                    new JaltezoUtils();
                    JaltezoUtils.carregaMapListas();
                    Map<String, Object> retornoDados = (Map<String, Object>) retornoJSON.get("day_aggregated_activity");
                    JaltezoUtils.removeAndSave(retornoDados, false, false, Var.DAY_ACTIVITY, currentcodigo);
                }
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            Map<String,Object> map = new HashMap<>();
            map.put("success",false);
            map.put("error", "Erro 08 - Exception: " + e.toString());
            return map;
        }
    }

    /**
     * @param actividade = Objeto AtividadesLavouras
     * @return Retorna a URL da requisição da API para salvar ou atualizar uma atividade
     */
    public static String getURLAtualizeActivity(AtividadesLavouras actividade){
        // A type matching none of the branches falls through and gets an empty URL.
        String url = "";
        if (actividade.getActivity_type() == Var.MACHINE_ACTIVITY){
            url = "api/v1/machine_activities";
            // Any state other than NEW addresses the existing server record, e.g. extern code 57
            // gives api/v1/machine_activities/57.
            if (actividade.getUpdated() != Var.NEW){
                url += "/" + actividade.getExtern_code();
            }
        } else if (actividade.getActivity_type() == Var.BUILDING_ACTIVITY){
            url = "api/v1/building_activities";
            if (actividade.getUpdated() != Var.NEW){
                url += "/" + actividade.getExtern_code();
            }
        } else if (actividade.getActivity_type() == Var.ANOTHER_ACTIVITY){
            url = "api/v1/other_activities";
            if (actividade.getUpdated() != Var.NEW){
                url += "/" + actividade.getExtern_code();
            }
        } else if (actividade.getActivity_type() == Var.CROP_ACTIVITY ||
                    actividade.getActivity_type() == Var.DAY_ACTIVITY ||
                    actividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY){
            // The three crop-type groups add the extern code only in state UPDATE; every other
            // state, NEW included, posts to a collection.
            if (actividade.getUpdated() != Var.UPDATE){
                // When isPrevision is true or atvpai_codigo is 0 the record posts to
                // crop_activities; a record with a nonzero atvpai_codigo posts to
                // day_crop_activities.
                if (actividade.isPrevision()){//É previsão
                    url = "api/v1" + "/crop_activities";
                } else {//não é previsão
                    if (actividade.getAtvpai_codigo() == 0){
                        url = "api/v1" + "/crop_activities";
                    } else {
                        url = "api/v1" + "/day_crop_activities";
                    }
                }
            } else {
                // Updates of all three types go to day_crop_activities, even when a new record of
                // the same type would post to crop_activities.
                url = "api/v1/day_crop_activities/" + actividade.getExtern_code();
            }
        }
        return url;
    }

    /**
     * @param actividade = Objeto AtividadesLavouras
     * @return Retorna se a requisição é do tipo PUT, senão do tipo POST
     */
    public static boolean getTypePutRequestActivity(AtividadesLavouras actividade){
        // Mirrors getURLAtualizeActivity branch by branch; a type matching none of them returns
        // true, i.e. PUT, alongside that method's empty URL.
        if (actividade.getActivity_type() == Var.MACHINE_ACTIVITY){
            return actividade.getUpdated() != Var.NEW;
        } else if (actividade.getActivity_type() == Var.BUILDING_ACTIVITY){
            return actividade.getUpdated() != Var.NEW;
        } else if (actividade.getActivity_type() == Var.ANOTHER_ACTIVITY){
            return actividade.getUpdated() != Var.NEW;
        } else if (actividade.getActivity_type() == Var.CROP_ACTIVITY ||
                actividade.getActivity_type() == Var.DAY_ACTIVITY ||
                actividade.getActivity_type() == Var.OPERATIONAL_ACTIVITY){
            // Only UPDATE uses PUT here, matching the only state in which the URL gets the extern
            // code.
            return (actividade.getUpdated() == Var.UPDATE);
        } else return true;
    }
}
