/*
 * Holds one stored account record: a numeric codigo, the login, password and authorization
 * strings, an update counter and an updating flag, all kept through Sugar ORM. Setters fill it in.
 * toString masks password and authorization so that logging an instance does not print them.
 * equals and hashCode still use every field, including those two, so two records with the same
 * login but different password or authorization are unequal.
 */
package br.com.jaltezo.trabalhador.model;

import com.orm.SugarRecord;

public class Usuario extends SugarRecord implements Cloneable {

    long codigo;          // [id_usuario]

    String authorization, // [authorization]
            login,
            password;     // [SENHA]

    int atualizacoes;     // [Numero de atualizacoes feitas.]

    boolean updating;     // [Indica se o aplicativo está atualizando seus dados.]

    /**
     * Starts with codigo and atualizacoes at 0, updating false and every string null.
     */
    public Usuario() {
    }

    public void setAtualizacoes(int atualizacoes) {
        this.atualizacoes = atualizacoes;
    }

    public void setAuthorization(String auth) {
        this.authorization = auth;
    }

    public void setCodigo(long id) {
        this.codigo = id;
    }

    /**
     * Stores whatever string it receives in login, without any format check.
     */
    public void setLogin(String email) {
        this.login = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    @Override
    public String toString()
    {
        // Writes "****" for authorization and password whenever they are non-null, even when
        // empty, and "null" when they are null. Login is printed as it is.
        return "Usuario(codigo=" + this.getCodigo() + ", authorization=" + (this.getAuthorization() == null ? "null" : "****") + ", login=" + this.getLogin() + ", password=" + (this.getPassword() == null ? "null" : "****") + ", atualizacoes=" + this.getAtualizacoes() + ", updating=" + this.isUpdating() + ")";
    }

    protected boolean canEqual(Object other)
    {
        return other instanceof Usuario;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == this) return true;
        if(!(o instanceof Usuario)) return false;
        final Usuario other = (Usuario) o;
        // Calling canEqual on the other side keeps equality symmetric across subclasses.
        if(!((Usuario) other).canEqual((Object) this)) return false;
        if(this.getCodigo()!= ((Usuario) other).getCodigo()) return false;
        if(this.getAtualizacoes()!= ((Usuario) other).getAtualizacoes()) return false;
        if(this.isUpdating()!= ((Usuario) other).isUpdating()) return false;
        // The comparison is case-sensitive, so a changed authorization string alone makes two
        // otherwise identical records unequal.
        final Object this$authorization = this.getAuthorization();
        final Object other$authorization = ((Usuario) other).getAuthorization();
        if(this$authorization==null? other$authorization!=null : !this$authorization.equals((Object) other$authorization))
            return false;
        final Object this$login = this.getLogin();
        final Object other$login = ((Usuario) other).getLogin();
        if(this$login==null? other$login!=null : !this$login.equals((Object) other$login)) return false;
        final Object this$password = this.getPassword();
        final Object other$password = ((Usuario) other).getPassword();
        if(this$password==null? other$password!=null : !this$password.equals((Object) other$password)) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        result=result*PRIME+(int)($codigo>>>32^$codigo);
        result=result*PRIME+this.getAtualizacoes();
        // Booleans add 79 when true and 97 when false. Null strings add 43, so a null and an empty
        // string hash differently, since "".hashCode() is 0.
        result=result*PRIME+(this.isUpdating()? (int) 79 : 97);
        final Object $authorization = this.getAuthorization();
        result=result*PRIME+($authorization==null? (int) 43 : $authorization.hashCode());
        final Object $login = this.getLogin();
        result=result*PRIME+($login==null? (int) 43 : $login.hashCode());
        final Object $password = this.getPassword();
        result=result*PRIME+($password==null? (int) 43 : $password.hashCode());
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Relies on the class implementing Cloneable to avoid CloneNotSupportedException. Callers
        // cast the Object result back to Usuario.
        return super.clone();
    }

    public long getCodigo()
    {
        return this.codigo;
    }

    public String getAuthorization()
    {
        return this.authorization;
    }

    public String getLogin()
    {
        return this.login;
    }

    public String getPassword()
    {
        return this.password;
    }

    public int getAtualizacoes()
    {
        return this.atualizacoes;
    }

    public boolean isUpdating()
    {
        return this.updating;
    }
}
