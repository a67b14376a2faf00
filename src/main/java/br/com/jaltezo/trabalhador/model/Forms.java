/*
 * Sugar ORM row in which, unlike the other models, codigo is a String; it sits beside kind_id,
 * label, form, sort_key, type and category. The full constructor sets every field in declaration
 * order, and the empty one lets Sugar build rows when reading. Lombok supplies the accessors,
 * equals and hashCode.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

import lombok.Data;

@Data
public class Forms extends SugarRecord implements Cloneable{
    long kind_id;
    String codigo;
    String label;
    String form;
    long sort_key;
    String type;
    String category;

    public Forms() {
    }

    public Forms(long kind_id, String codigo, String label, String form, long sort_key, String type, String category) {
        this.kind_id = kind_id;
        this.codigo = codigo;
        this.label = label;
        this.form = form;
        this.sort_key = sort_key;
        this.type = type;
        this.category = category;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
