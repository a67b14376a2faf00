package br.com.jaltezo.trabalhador.model;

import br.com.jaltezo.trabalhador.utils.Var;

import com.orm.SugarRecord;

import java.util.Date;

import lombok.Data;

@Data
public class AtividadesLavouras extends SugarRecord implements Cloneable{
    long codigo;
    long extern_code;
    long atvpai_codigo;
    Date at;
    double cost;
    double work_hours;
    boolean prevision;
    boolean closed;
    boolean processed;
    String status;
    String errormessage;
    long kind_activity;
    long sub_kind_activity;
    long resource_adm;
    int activity_type;
    int updated;
    boolean destino_producao;
    long destiny_crop_id;
    long destiny_product_id;
    long destiny_supply_id;
    boolean realizarTamanhoAtividade;

    public AtividadesLavouras() {
    }

    public boolean isCropActivity() {
        return Var.isCropActivity(activity_type);
    }

    /**
     * SQL text glued after a condition such as "atvcodigo = N": types 4, 0 and -1 are looked up
     * together, any other type only by itself.
     */
    public String getFilterActivityType() {
        return getFilterActivityType(activity_type);
    }

    public String getFilterActivityType(int activity_type) {
        return getFilterActivityType("", activity_type);
    }

    /**
     * The same filter with the column prefixed by alias, e.g. "r.".
     */
    public String getFilterActivityType(String alias) {
        return getFilterActivityType(alias, activity_type);
    }

    private static String getFilterActivityType(String alias, int activity_type) {
        boolean isOther = activity_type == Var.OPERATIONAL_ACTIVITY || activity_type <= 0;
        return " and " + alias + "activitytype in " + (isOther ? "(-1, 0, 4)" : "(" + activity_type + ")");
    }

    /**
     * SQL text for LAVOURAS_MAQUINAS_ATIVAS_ATIVIDADE: crop links for types 4, 0 and -1, the other
     * links (machine or building) for any other type.
     */
    public String getFilterLavouras() {
        boolean comLavoura = activity_type == Var.OPERATIONAL_ACTIVITY || activity_type <= 0;
        return comLavoura ? " and lavcodigo > 0" : " and lavcodigo == 0";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
