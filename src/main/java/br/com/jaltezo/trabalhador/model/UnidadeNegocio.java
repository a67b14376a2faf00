/*
 * Represents one stored record holding codigo, name and centro_custo, kept by Sugar ORM and
 * compared by value. Constructors can fill the fields at creation, and setters change them
 * afterwards. equals and hashCode both use all three fields, so two records that differ only in
 * centro_custo are distinct values.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

public class UnidadeNegocio extends SugarRecord implements Cloneable {

    long codigo,            // [ID]
            centro_custo;

    String name;            // [DESCRIÇÃO]

    public UnidadeNegocio() {
    }

    /**
     * Fills all three fields. Because centro_custo takes part in equality, it must match too for
     * two instances built this way to be equal.
     */
    public UnidadeNegocio(final long codigo, final String name, long centro_custo) {
        this.codigo = codigo;
        this.name = name;
        this.centro_custo=centro_custo;
    }

    public UnidadeNegocio(final long codigo, final String name) {
        this.codigo = codigo;
        this.name = name;
        centro_custo = centro_custo;
    }

    public void setCentro_custo(long centro_custo) {
        this.centro_custo = centro_custo;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // Prints the fields in the order codigo, name, centro_custo, with a null name shown as
        // "null".
        return "UnidadeNegocio(codigo=" + this.getCodigo() + ", name=" + this.getName() + ", centro_custo=" + this.getCentro_custo() + ")";
    }

    protected boolean canEqual(Object other)
    {
        return other instanceof UnidadeNegocio;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == this) return true;
        if(!(o instanceof UnidadeNegocio)) return false;
        final UnidadeNegocio other = (UnidadeNegocio) o;
        // Asking the other side's canEqual keeps equality symmetric if a subclass narrows it.
        if(!((UnidadeNegocio) other).canEqual((Object) this)) return false;
        if(this.getCodigo()!= ((UnidadeNegocio) other).getCodigo()) return false;
        if(this.getCentro_custo()!= ((UnidadeNegocio) other).getCentro_custo()) return false;
        final Object this$name = this.getName();
        final Object other$name = ((UnidadeNegocio) other).getName();
        if(this$name==null? other$name!=null : !this$name.equals((Object) other$name)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        // Example: codigo 2 and centro_custo 0 give 1*59+2=61, then 61*59+0=3599. A null name then
        // gives 3599*59+43=212384.
        result=result*PRIME+(int)($codigo>>>32^$codigo);
        final long $centro_custo = this.getCentro_custo();
        result=result*PRIME+(int)($centro_custo>>>32^$centro_custo);
        final Object $name = this.getName();
        result=result*PRIME+($name==null? (int) 43 : $name.hashCode());
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Needs Cloneable; otherwise Object.clone throws CloneNotSupportedException.
        return super.clone();
    }

    public long getCodigo()
    {
        return this.codigo;
    }

    public String getName()
    {
        return this.name;
    }

    public long getCentro_custo()
    {
        return this.centro_custo;
    }

}
