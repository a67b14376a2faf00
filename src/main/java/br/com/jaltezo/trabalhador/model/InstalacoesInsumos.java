/*
 * Sugar ORM row pairing bld_codigo with ins_codigo, together with a name. The three-argument
 * constructor sets all three fields, and the empty one lets Sugar build rows when reading.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class InstalacoesInsumos extends SugarRecord implements Cloneable{
    long bld_codigo;
    long ins_codigo;
    String name;

    public InstalacoesInsumos() {
    }

    public InstalacoesInsumos(long bld_codigo, long ins_codigo, String name) {
        this.bld_codigo = bld_codigo;
        this.ins_codigo = ins_codigo;
        this.name = name;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
