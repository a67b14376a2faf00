/*
 * Persists one allocation through SugarRecord: a value tied to the three long codes mov_codigo,
 * ins_codigo and uni_codigo, plus its own codigo. The class offers setters, getters and
 * value-based toString, equals, hashCode and clone using the same scheme as Movimentacao.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

public class MovimentacaoAlocacao extends SugarRecord implements Cloneable {
    long codigo;
    long mov_codigo;
    double value = 0;
    long ins_codigo;
    long uni_codigo;

    public MovimentacaoAlocacao() {
    }

    /**
     * Sets every field except codigo, which stays 0 until setCodigo is called. The arguments come
     * in the order mov, ins, uni, value, which is not the field declaration order.
     */
    public MovimentacaoAlocacao(final long mov_codigo, final long ins_codigo, final long uni_codigo, final double value) {
        this.mov_codigo = mov_codigo;
        this.ins_codigo = ins_codigo;
        this.value = value;
        this.uni_codigo = uni_codigo;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setIns_codigo(long ins_codigo) {
        this.ins_codigo = ins_codigo;
    }

    public void setMov_codigo(long mov_codigo) {
        this.mov_codigo = mov_codigo;
    }

    public void setUni_codigo(long uni_codigo) {
        this.uni_codigo = uni_codigo;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "MovimentacaoAlocacao(codigo=" + this.getCodigo() + ", mov_codigo=" + this.getMov_codigo() + ", value=" + this.getValue() + ", ins_codigo=" + this.getIns_codigo() + ", uni_codigo=" + this.getUni_codigo() + ")";
    }

    /**
     * Lets a subclass refuse equality with this class; equals consults it on the other object.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MovimentacaoAlocacao;
    }

    /**
     * Compares only the fields declared here, so two allocations that differ only in inherited
     * SugarRecord state are equal. value uses Double.compare, so NaN equals NaN.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MovimentacaoAlocacao)) return false;
        final MovimentacaoAlocacao other = (MovimentacaoAlocacao) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getCodigo() != other.getCodigo()) return false;
        if (this.getMov_codigo() != other.getMov_codigo()) return false;
        if (Double.compare(this.getValue(), other.getValue()) != 0) return false;
        if (this.getIns_codigo() != other.getIns_codigo()) return false;
        if (this.getUni_codigo() != other.getUni_codigo()) return false;
        return true;
    }

    /**
     * With every code 0 and value 0.0, each step adds 0, so the result is 59^5, truncated to int.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        result = result * PRIME + (int) ($codigo >>> 32 ^ $codigo);
        final long $mov_codigo = this.getMov_codigo();
        result = result * PRIME + (int) ($mov_codigo >>> 32 ^ $mov_codigo);
        final long $value = Double.doubleToLongBits(this.getValue());
        result = result * PRIME + (int) ($value >>> 32 ^ $value);
        final long $ins_codigo = this.getIns_codigo();
        result = result * PRIME + (int) ($ins_codigo >>> 32 ^ $ins_codigo);
        final long $uni_codigo = this.getUni_codigo();
        result = result * PRIME + (int) ($uni_codigo >>> 32 ^ $uni_codigo);
        return result;
    }

    /**
     * Under Object.clone the copy is field-by-field; all fields here are primitives, so nothing is
     * shared.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getCodigo() {
        return this.codigo;
    }

    public long getMov_codigo() {
        return this.mov_codigo;
    }

    public double getValue() {
        return this.value;
    }

    public long getIns_codigo() {
        return this.ins_codigo;
    }

    /**
     * Plain accessor; uni_codigo is 0 unless set.
     */
    public long getUni_codigo() {
        return this.uni_codigo;
    }
}
