/*
 * Holds one stored record of this kind as plain mutable fields, with value semantics on top.
 * Extending SugarRecord lets Sugar ORM store and load those fields, while setters and getters give
 * other classes access to them. equals and hashCode use the same full set of declared fields, so
 * two instances with matching field values compare equal and hash alike. Nothing inherited from
 * SugarRecord takes part in that comparison. toString prints every field, and clone gives a copy
 * through the Cloneable marker.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

public class RecursosAtividade extends SugarRecord implements Cloneable {

    /**
     * Starts true on every new instance until it is set otherwise, and that initial value already
     * counts in equals and hashCode.
     */
    boolean reca_novo = true;

    long atv_codigo,
            reca_codigo,
            reca_recursocodigo;

    String reca_tipo;

    int reca_chkhrinicio,
            reca_chkhrfim;

    String reca_hrinicio,
            reca_hrfim;

    double reca_quantidade;

    String reca_status;

    String reca_valortotal,
            reca_tipovalor;

    /**
     * Defaults to 0, and deletable defaults to true, so a freshly built record carries those
     * values into equality and hashing before any setter runs.
     */
    long status = 0;

    boolean deletable = true;

    int activity_type;

    /**
     * Leaves every field at its initial value: reca_novo and deletable true, the other numbers 0,
     * and all strings null.
     */
    public RecursosAtividade() {
    }

    public void setActivity_type(int activity_type) {
        this.activity_type = activity_type;
    }

    public void setAtv_codigo(long atv_codigo) {
        this.atv_codigo = atv_codigo;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public void setReca_chkhrfim(int reca_chkhrfim) {
        this.reca_chkhrfim = reca_chkhrfim;
    }

    public void setReca_chkhrinicio(int reca_chkhrinicio) {
        this.reca_chkhrinicio = reca_chkhrinicio;
    }

    public void setReca_codigo(long reca_codigo) {
        this.reca_codigo = reca_codigo;
    }

    public void setReca_hrfim(String reca_hrfim) {
        this.reca_hrfim = reca_hrfim;
    }

    public void setReca_hrinicio(String reca_hrinicio) {
        this.reca_hrinicio = reca_hrinicio;
    }

    public void setReca_novo(boolean reca_novo) {
        this.reca_novo = reca_novo;
    }

    public void setReca_quantidade(double reca_quantidade) {
        this.reca_quantidade = reca_quantidade;
    }

    public void setReca_recursocodigo(long reca_recursocodigo) {
        this.reca_recursocodigo = reca_recursocodigo;
    }

    public void setReca_status(String reca_status) {
        this.reca_status = reca_status;
    }

    public void setReca_tipo(String reca_tipo) {
        this.reca_tipo = reca_tipo;
    }

    public void setReca_tipovalor(String reca_tipovalor) {
        this.reca_tipovalor = reca_tipovalor;
    }

    public void setReca_valortotal(String reca_valortotal) {
        this.reca_valortotal = reca_valortotal;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Reads each field through its getter, so a subclass that overrides a getter changes the
        // printed text. Null strings appear as the word "null".
        return "RecursosAtividade(reca_novo=" + this.isReca_novo() + ", atv_codigo=" + this.getAtv_codigo() + ", reca_codigo=" + this.getReca_codigo() + ", reca_tipo=" + this.getReca_tipo() + ", reca_recursocodigo=" + this.getReca_recursocodigo() + ", reca_chkhrinicio=" + this.getReca_chkhrinicio() + ", reca_hrinicio=" + this.getReca_hrinicio() + ", reca_chkhrfim=" + this.getReca_chkhrfim() + ", reca_hrfim=" + this.getReca_hrfim() + ", reca_quantidade=" + this.getReca_quantidade() + ", reca_status=" + this.getReca_status() + ", reca_valortotal=" + this.getReca_valortotal() + ", reca_tipovalor=" + this.getReca_tipovalor() + ", status=" + this.getStatus() + ", deletable=" + this.isDeletable() + ", activity_type=" + this.getActivity_type() + ")";
    }

    /**
     * A subclass can override this to reject base instances. Because equals asks the other object,
     * that refusal holds in both directions and equality stays symmetric.
     */
    protected boolean canEqual(Object other) {
        return other instanceof RecursosAtividade;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof RecursosAtividade)) return false;
        final RecursosAtividade other = (RecursosAtividade) o;
        // This calls canEqual on other, not on this, so a narrowing subclass makes
        // base.equals(sub) false as well as sub.equals(base).
        if (!other.canEqual((java.lang.Object) this)) return false;
        // Cheap primitive checks run before the string checks. The order only changes how soon a
        // mismatch returns, never the result.
        if (this.isReca_novo() != other.isReca_novo()) return false;
        if (this.getAtv_codigo() != other.getAtv_codigo()) return false;
        if (this.getReca_codigo() != other.getReca_codigo()) return false;
        if (this.getReca_recursocodigo() != other.getReca_recursocodigo()) return false;
        if (this.getReca_chkhrinicio() != other.getReca_chkhrinicio()) return false;
        if (this.getReca_chkhrfim() != other.getReca_chkhrfim()) return false;
        // Double.compare is used instead of != so that NaN equals NaN and 0.0 differs from -0.0.
        // These are the same distinctions doubleToLongBits makes in hashCode, so equal objects
        // still hash equally.
        if (Double.compare(this.getReca_quantidade(), other.getReca_quantidade()) != 0) return false;
        if (this.getStatus() != other.getStatus()) return false;
        if (this.isDeletable() != other.isDeletable()) return false;
        if (this.getActivity_type() != other.getActivity_type()) return false;
        final java.lang.Object this$reca_tipo = this.getReca_tipo();
        final java.lang.Object other$reca_tipo = other.getReca_tipo();
        // The check is null-safe: two nulls match, a null never matches a non-null, and otherwise
        // case-sensitive String.equals decides.
        if (this$reca_tipo == null ? other$reca_tipo != null : !this$reca_tipo.equals((java.lang.Object) other$reca_tipo))
            return false;
        final java.lang.Object this$reca_hrinicio = this.getReca_hrinicio();
        final java.lang.Object other$reca_hrinicio = other.getReca_hrinicio();
        if (this$reca_hrinicio == null ? other$reca_hrinicio != null : !this$reca_hrinicio.equals((java.lang.Object) other$reca_hrinicio))
            return false;
        final java.lang.Object this$reca_hrfim = this.getReca_hrfim();
        final java.lang.Object other$reca_hrfim = other.getReca_hrfim();
        if (this$reca_hrfim == null ? other$reca_hrfim != null : !this$reca_hrfim.equals((java.lang.Object) other$reca_hrfim))
            return false;
        final java.lang.Object this$reca_status = this.getReca_status();
        final java.lang.Object other$reca_status = other.getReca_status();
        if (this$reca_status == null ? other$reca_status != null : !this$reca_status.equals((java.lang.Object) other$reca_status))
            return false;
        final java.lang.Object this$reca_valortotal = this.getReca_valortotal();
        final java.lang.Object other$reca_valortotal = other.getReca_valortotal();
        if (this$reca_valortotal == null ? other$reca_valortotal != null : !this$reca_valortotal.equals((java.lang.Object) other$reca_valortotal))
            return false;
        final java.lang.Object this$reca_tipovalor = this.getReca_tipovalor();
        final java.lang.Object other$reca_tipovalor = other.getReca_tipovalor();
        if (this$reca_tipovalor == null ? other$reca_tipovalor != null : !this$reca_tipovalor.equals((java.lang.Object) other$reca_tipovalor))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields equals compares, in a fixed order. Each step multiplies the
        // running value by 59 and adds the field's hash, and int overflow simply wraps. Booleans
        // add 79 or 97, and null strings add 43.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isReca_novo() ? 79 : 97);
        final long $atv_codigo = this.getAtv_codigo();
        // A long folds to an int by XOR-ing its upper 32 bits onto its lower ones. For example, 5
        // gives 5, while 4294967297 (2^32+1) gives 2^32, whose low 32 bits are 0.
        result = result * PRIME + (int) ($atv_codigo >>> 32 ^ $atv_codigo);
        final long $reca_codigo = this.getReca_codigo();
        result = result * PRIME + (int) ($reca_codigo >>> 32 ^ $reca_codigo);
        final long $reca_recursocodigo = this.getReca_recursocodigo();
        result = result * PRIME + (int) ($reca_recursocodigo >>> 32 ^ $reca_recursocodigo);
        result = result * PRIME + this.getReca_chkhrinicio();
        result = result * PRIME + this.getReca_chkhrfim();
        // doubleToLongBits maps every NaN to one bit pattern and separates 0.0 from -0.0, matching
        // Double.compare in equals.
        final long $reca_quantidade = java.lang.Double.doubleToLongBits(this.getReca_quantidade());
        result = result * PRIME + (int) ($reca_quantidade >>> 32 ^ $reca_quantidade);
        final long $status = this.getStatus();
        result = result * PRIME + (int) ($status >>> 32 ^ $status);
        result = result * PRIME + (this.isDeletable() ? 79 : 97);
        result = result * PRIME + this.getActivity_type();
        // Every field has a public setter. Changing one after the object is placed in a HashSet,
        // or used as a HashMap key, leaves it filed under its old hash.
        final java.lang.Object $reca_tipo = this.getReca_tipo();
        result = result * PRIME + ($reca_tipo == null ? 43 : $reca_tipo.hashCode());
        final java.lang.Object $reca_hrinicio = this.getReca_hrinicio();
        result = result * PRIME + ($reca_hrinicio == null ? 43 : $reca_hrinicio.hashCode());
        final java.lang.Object $reca_hrfim = this.getReca_hrfim();
        result = result * PRIME + ($reca_hrfim == null ? 43 : $reca_hrfim.hashCode());
        final java.lang.Object $reca_status = this.getReca_status();
        result = result * PRIME + ($reca_status == null ? 43 : $reca_status.hashCode());
        final java.lang.Object $reca_valortotal = this.getReca_valortotal();
        result = result * PRIME + ($reca_valortotal == null ? 43 : $reca_valortotal.hashCode());
        final java.lang.Object $reca_tipovalor = this.getReca_tipovalor();
        result = result * PRIME + ($reca_tipovalor == null ? 43 : $reca_tipovalor.hashCode());
        return result;
    }

    @Override
    public java.lang.Object clone() throws CloneNotSupportedException {
        // This succeeds only because the class implements Cloneable; without that marker
        // Object.clone throws CloneNotSupportedException. Callers must cast the Object result
        // back.
        return super.clone();
    }

    public boolean isReca_novo() {
        return this.reca_novo;
    }

    public long getAtv_codigo() {
        return this.atv_codigo;
    }

    public long getReca_codigo() {
        return this.reca_codigo;
    }

    public String getReca_tipo() {
        return this.reca_tipo;
    }

    public long getReca_recursocodigo() {
        return this.reca_recursocodigo;
    }

    public int getReca_chkhrinicio() {
        return this.reca_chkhrinicio;
    }

    public String getReca_hrinicio() {
        return this.reca_hrinicio;
    }

    public int getReca_chkhrfim() {
        return this.reca_chkhrfim;
    }

    public String getReca_hrfim() {
        return this.reca_hrfim;
    }

    public double getReca_quantidade() {
        return this.reca_quantidade;
    }

    public String getReca_status() {
        return this.reca_status;
    }

    public String getReca_valortotal() {
        return this.reca_valortotal;
    }

    public String getReca_tipovalor() {
        return this.reca_tipovalor;
    }

    public long getStatus() {
        return this.status;
    }

    public boolean isDeletable() {
        return this.deletable;
    }

    public int getActivity_type() {
        return this.activity_type;
    }
}
