/*
 * Sugar ORM record linking a tag code to either a payment code or a movement code. Only one of the
 * two link fields is set by the constructor.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class PagamentoTags extends SugarRecord implements Cloneable{
    long tag_codigo;
    long pag_codigo;
    long mov_codigo;

    public PagamentoTags() {
    }

    /**
     * isPag chooses which field takes the first argument, and the other stays at 0: (7, 3, false)
     * gives mov_codigo 7, pag_codigo 0, tag_codigo 3.
     */
    public PagamentoTags(long pag_codigo, long tag_codigo, boolean isPag) {
        this.tag_codigo = tag_codigo;
        if(isPag){
            this.pag_codigo = pag_codigo;
        }else {
            this.mov_codigo = pag_codigo;
        }
    }

    public void setTag_codigo(long tag_codigo) {
        this.tag_codigo = tag_codigo;
    }

    public void setPag_codigo(long pag_codigo) {
        this.pag_codigo = pag_codigo;
    }

    public void setMov_codigo(long mov_codigo) {
        this.mov_codigo = mov_codigo;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
