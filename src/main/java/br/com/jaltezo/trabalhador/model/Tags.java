/*
 * Keeps a stored record of a numeric codigo and a name, with value-based equals and hashCode over
 * exactly those two fields.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

public class Tags extends SugarRecord implements Cloneable {

    long codigo;        //[ID]

    String name;        //[Nome do registro]

    public Tags() {
    }

    /**
     * Sets both fields at once. The no-argument constructor instead leaves codigo at 0 and name
     * null.
     */
    public Tags(long codigo, String name) {
        this.codigo = codigo;
        this.name = name;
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
        return "Tags(codigo=" + this.getCodigo() + ", name=" + this.getName() + ")";
    }

    protected boolean canEqual(Object other)
    {
        return other instanceof Tags;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == this) return true;
        if(!(o instanceof Tags)) return false;
        final Tags other = (Tags) o;
        // Asking the other object's canEqual lets a subclass refuse equality in both directions.
        if(!((Tags) other).canEqual((Object) this)) return false;
        if(this.getCodigo()!= ((Tags) other).getCodigo()) return false;
        final Object this$name = this.getName();
        final Object other$name = ((Tags) other).getName();
        if(this$name==null? other$name!=null : !this$name.equals((Object) other$name)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        // Example: codigo 1 folds to 1, so the result becomes 1*59+1=60. A null name then gives
        // 60*59+43=3583.
        result=result*PRIME+(int)($codigo>>>32^$codigo);
        final Object $name = this.getName();
        result=result*PRIME+($name==null? (int) 43 : $name.hashCode());
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Implementing Cloneable is what makes the inherited clone succeed instead of throwing
        // CloneNotSupportedException.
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

}
