/*
 * Stores one record made of three numeric identifiers and five text fields, with access only
 * through setters and getters. Sugar ORM handles storage through the SugarRecord base class.
 * Equality and hashing are value-based over all eight declared fields. So two instances with the
 * same values are interchangeable in sets and maps, but only while no setter changes them
 * afterwards.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

/**
 * The fields are package-private, so other classes in this package can read and write them without
 * the setters.
 */
public class SubTiposAtividades extends SugarRecord implements Cloneable {

    long codigo,
            kind_codigo,
            sub_kind_activity_id;

    String name,
            sold_kind,
            specific_case,
            activity_type,
            mobile_icon;

    /**
     * Leaves the three longs at 0 and all five strings null until the setters run.
     */
    public SubTiposAtividades() {
    }

    public void setActivity_type(String activity_type) {
        this.activity_type = activity_type;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setKind_codigo(long kind_codigo) {
        this.kind_codigo = kind_codigo;
    }

    public void setMobile_icon(String mobile_icon) {
        this.mobile_icon = mobile_icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSold_kind(String sold_kind) {
        this.sold_kind = sold_kind;
    }

    public void setSpecific_case(String specific_case) {
        this.specific_case = specific_case;
    }

    public void setSub_kind_activity_id(long sub_kind_activity_id) {
        this.sub_kind_activity_id = sub_kind_activity_id;
    }

    @Override
    public String toString()
    {
        // Null fields print as "null", so this text cannot tell a null apart from the literal
        // string "null".
        return "SubTiposAtividades(codigo=" + this.getCodigo() + ", kind_codigo=" + this.getKind_codigo() + ", sub_kind_activity_id=" + this.getSub_kind_activity_id() + ", name=" + this.getName() + ", sold_kind=" + this.getSold_kind() + ", specific_case=" + this.getSpecific_case() + ", activity_type=" + this.getActivity_type() + ", mobile_icon=" + this.getMobile_icon() + ")";
    }

    protected boolean canEqual(Object other)
    {
        // equals calls this on the other object. A subclass that narrows it stops base and
        // subclass instances from comparing equal, in either direction.
        return other instanceof SubTiposAtividades;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == this) return true;
        if(!(o instanceof SubTiposAtividades)) return false;
        final SubTiposAtividades other = (SubTiposAtividades) o;
        if(!((SubTiposAtividades) other).canEqual((Object) this)) return false;
        // The numeric identifiers are checked before the strings. Any single differing value makes
        // the objects unequal, so matching codigo alone is not enough.
        if(this.getCodigo()!= ((SubTiposAtividades) other).getCodigo()) return false;
        if(this.getKind_codigo()!= ((SubTiposAtividades) other).getKind_codigo()) return false;
        if(this.getSub_kind_activity_id()!= ((SubTiposAtividades) other).getSub_kind_activity_id()) return false;
        final Object this$name = this.getName();
        final Object other$name = ((SubTiposAtividades) other).getName();
        // Both null counts as a match; otherwise case-sensitive String.equals decides.
        if(this$name==null? other$name!=null : !this$name.equals((Object) other$name)) return false;
        final Object this$sold_kind = this.getSold_kind();
        final Object other$sold_kind = ((SubTiposAtividades) other).getSold_kind();
        if(this$sold_kind==null? other$sold_kind!=null : !this$sold_kind.equals((Object) other$sold_kind))
            return false;
        final Object this$specific_case = this.getSpecific_case();
        final Object other$specific_case = ((SubTiposAtividades) other).getSpecific_case();
        if(this$specific_case==null? other$specific_case!=null : !this$specific_case.equals((Object) other$specific_case))
            return false;
        final Object this$activity_type = this.getActivity_type();
        final Object other$activity_type = ((SubTiposAtividades) other).getActivity_type();
        if(this$activity_type==null? other$activity_type!=null : !this$activity_type.equals((Object) other$activity_type))
            return false;
        final Object this$mobile_icon = this.getMobile_icon();
        final Object other$mobile_icon = ((SubTiposAtividades) other).getMobile_icon();
        if(this$mobile_icon==null? other$mobile_icon!=null : !this$mobile_icon.equals((Object) other$mobile_icon))
            return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Starts at 1, then for each field multiplies by 59 and adds that field's hash, with 43
        // for a null string. With every field at its default, the three longs give 59, 3481 and
        // 205379, and then five nulls each multiply by 59 and add 43.
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        // Folding the upper half onto the lower half makes codigo values 1 and 4294967296 (2^32)
        // both contribute 1 here.
        result=result*PRIME+(int)($codigo>>>32^$codigo);
        final long $kind_codigo = this.getKind_codigo();
        result=result*PRIME+(int)($kind_codigo>>>32^$kind_codigo);
        final long $sub_kind_activity_id = this.getSub_kind_activity_id();
        result=result*PRIME+(int)($sub_kind_activity_id>>>32^$sub_kind_activity_id);
        final Object $name = this.getName();
        result=result*PRIME+($name==null? (int) 43 : $name.hashCode());
        final Object $sold_kind = this.getSold_kind();
        result=result*PRIME+($sold_kind==null? (int) 43 : $sold_kind.hashCode());
        final Object $specific_case = this.getSpecific_case();
        result=result*PRIME+($specific_case==null? (int) 43 : $specific_case.hashCode());
        final Object $activity_type = this.getActivity_type();
        result=result*PRIME+($activity_type==null? (int) 43 : $activity_type.hashCode());
        final Object $mobile_icon = this.getMobile_icon();
        result=result*PRIME+($mobile_icon==null? (int) 43 : $mobile_icon.hashCode());
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Depends on the class implementing Cloneable. Callers cast the Object result back to
        // SubTiposAtividades.
        return super.clone();
    }

    public long getCodigo()
    {
        return this.codigo;
    }

    public long getKind_codigo()
    {
        return this.kind_codigo;
    }

    public long getSub_kind_activity_id()
    {
        return this.sub_kind_activity_id;
    }

    public String getName()
    {
        return this.name;
    }

    public String getSold_kind()
    {
        return this.sold_kind;
    }

    public String getSpecific_case()
    {
        return this.specific_case;
    }

    public String getActivity_type()
    {
        return this.activity_type;
    }

    public String getMobile_icon()
    {
        return this.mobile_icon;
    }
}
