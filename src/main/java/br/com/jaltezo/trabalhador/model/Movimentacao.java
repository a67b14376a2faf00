/*
 * Holds one movement record as a flat set of package-private fields persisted through Sugar ORM's
 * SugarRecord base, with plain setters, getters, and value-based toString, equals, hashCode and
 * clone. toString, equals and hashCode read every field through its getter, so a subclass that
 * overrides a getter changes all three at once. Equality and hashing cover only the fields
 * declared here, not anything inherited such as SugarRecord's id, so two stored rows with the same
 * data compare equal. Numeric fields other than updated start at 0, the two Date fields start at
 * construction time, and several Strings start null.
 */
package br.com.jaltezo.trabalhador.model;

import br.com.jaltezo.trabalhador.utils.Var;

import com.orm.SugarRecord;

import java.util.Date;

/**
 * Cloneable is what lets clone reach Object.clone without throwing CloneNotSupportedException.
 */
public class Movimentacao extends SugarRecord implements Cloneable {
    /**
     * codigo, movpai_codigo and date_payment_id have no initializer, but as longs they still start
     * at 0 like the other ids.
     */
    long codigo;
    long movpai_codigo;
    String errormessage;
    /**
     * Starts at Var.NEW, and setUpdated is the only method here that changes it. Because equals
     * and hashCode include it, a change of this status alone makes two otherwise identical records
     * unequal.
     */
    int updated = Var.NEW;
    long adm_resource = 0;
    long business_unit_id = 0;
    long business_unit_in = 0;
    long business_unit_out = 0;
    long cost_center_id = 0;
    long cost_center_out = 0;
    long cost_center_in = 0;
    long counterparty_id = 0;
    long position = 0;
    long herd_activity_id = 0;
    long herd_sale_id = 0;
    long second_herd_id = 0;
    double unit_value = 0;
    /**
     * prevision, job_year_month, payable_type and errormessage start null, while invoice and
     * description start as empty strings. equals treats null and "" as different, so an unset
     * invoice and a blank one do not match.
     */
    String prevision;
    String invoice = "";
    double total_value = 0;
    /**
     * Both at and payment_date are stamped with the time the object is built, so two records
     * created a millisecond apart differ in equals even with identical data.
     */
    Date at = new Date();
    double amount = 0;
    double unit_cost = 0;
    double total_cost = 0;
    String description = "";
    double value = 0;
    /**
     * buy, period and extern all default to true; hashCode encodes each as 79 or 97.
     */
    boolean buy = true;
    boolean period = true;
    boolean extern= true;
    String job_year_month;
    double salary = 0;
    double charges = 0;
    double hours = 0;
    Date payment_date = new Date();
    double percentage_allocation = 0;
    String payable_type;
    long date_payment_id;
    long crop_id = 0;

    /**
     * Leaves every field at its initializer; SugarRecord subclasses need an empty constructor so
     * the library can build instances from stored rows.
     */
    public Movimentacao() {
    }

    /**
     * Like every setter here, it stores the value as given with no range or sign check.
     */
    public void setAdm_resource(long adm_resource) {
        this.adm_resource = adm_resource;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    /**
     * Stores the caller's Date reference itself and accepts null; equals and hashCode handle a
     * null at explicitly.
     */
    public void setAt(Date at) {
        this.at = at;
    }

    public void setBusiness_unit_id(long business_unit_id) {
        this.business_unit_id = business_unit_id;
    }

    public void setBusiness_unit_in(long business_unit_in) {
        this.business_unit_in = business_unit_in;
    }

    public void setBusiness_unit_out(long business_unit_out) {
        this.business_unit_out = business_unit_out;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    public void setCharges(double charges) {
        this.charges = charges;
    }

    public void setCodigo(long codigo) {
        this.codigo = codigo;
    }

    public void setCost_center_id(long cost_center_id) {
        this.cost_center_id = cost_center_id;
    }

    public void setCost_center_in(long cost_center_in) {
        this.cost_center_in = cost_center_in;
    }

    public void setCost_center_out(long cost_center_out) {
        this.cost_center_out = cost_center_out;
    }

    public void setCounterparty_id(long counterparty_id) {
        this.counterparty_id = counterparty_id;
    }

    public void setCrop_id(long crop_id) {
        this.crop_id = crop_id;
    }

    public void setDate_payment_id(long date_payment_id) {
        this.date_payment_id = date_payment_id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setErrormessage(String errormessage) {
        this.errormessage = errormessage;
    }

    public void setExtern(boolean extern) {
        this.extern = extern;
    }

    public void setHerd_activity_id(long herd_activity_id) {
        this.herd_activity_id = herd_activity_id;
    }

    public void setHerd_sale_id(long herd_sale_id) {
        this.herd_sale_id = herd_sale_id;
    }

    public void setHours(double hours) {
        this.hours = hours;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setJob_year_month(String job_year_month) {
        this.job_year_month = job_year_month;
    }

    public void setMovpai_codigo(long movpai_codigo) {
        this.movpai_codigo = movpai_codigo;
    }

    public void setPayable_type(String payable_type) {
        this.payable_type = payable_type;
    }

    /**
     * Same as setAt: the reference is kept, so later changes the caller makes to that Date show up
     * in this record.
     */
    public void setPayment_date(Date payment_date) {
        this.payment_date = payment_date;
    }

    /**
     * No bound is enforced, so values outside any expected percentage range are stored unchanged.
     */
    public void setPercentage_allocation(double percentage_allocation) {
        this.percentage_allocation = percentage_allocation;
    }

    public void setPeriod(boolean period) {
        this.period = period;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setPrevision(String prevision) {
        this.prevision = prevision;
    }

    public void setSalary(double salary) {
        this.salary = salary;
    }

    public void setSecond_herd_id(long second_herd_id) {
        this.second_herd_id = second_herd_id;
    }

    public void setTotal_cost(double total_cost) {
        this.total_cost = total_cost;
    }

    public void setTotal_value(double total_value) {
        this.total_value = total_value;
    }

    public void setUnit_cost(double unit_cost) {
        this.unit_cost = unit_cost;
    }

    public void setUnit_value(double unit_value) {
        this.unit_value = unit_value;
    }

    /**
     * The only way to move updated away from Var.NEW.
     */
    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Builds the text from the getters in field declaration order; null Strings and Dates
        // print as "null", and Dates use Date.toString.
        return "Movimentacao(codigo=" + this.getCodigo() + ", movpai_codigo=" + this.getMovpai_codigo() + ", errormessage=" + this.getErrormessage() + ", updated=" + this.getUpdated() + ", adm_resource=" + this.getAdm_resource() + ", business_unit_id=" + this.getBusiness_unit_id() + ", business_unit_in=" + this.getBusiness_unit_in() + ", business_unit_out=" + this.getBusiness_unit_out() + ", cost_center_id=" + this.getCost_center_id() + ", cost_center_out=" + this.getCost_center_out() + ", cost_center_in=" + this.getCost_center_in() + ", counterparty_id=" + this.getCounterparty_id() + ", position=" + this.getPosition() + ", herd_activity_id=" + this.getHerd_activity_id() + ", herd_sale_id=" + this.getHerd_sale_id() + ", second_herd_id=" + this.getSecond_herd_id() + ", unit_value=" + this.getUnit_value() + ", prevision=" + this.getPrevision() + ", invoice=" + this.getInvoice() + ", total_value=" + this.getTotal_value() + ", at=" + this.getAt() + ", amount=" + this.getAmount() + ", unit_cost=" + this.getUnit_cost() + ", total_cost=" + this.getTotal_cost() + ", description=" + this.getDescription() + ", value=" + this.getValue() + ", buy=" + this.isBuy() + ", period=" + this.isPeriod() + ", extern=" + this.isExtern() + ", job_year_month=" + this.getJob_year_month() + ", salary=" + this.getSalary() + ", charges=" + this.getCharges() + ", hours=" + this.getHours() + ", payment_date=" + this.getPayment_date() + ", percentage_allocation=" + this.getPercentage_allocation() + ", payable_type=" + this.getPayable_type() + ", date_payment_id=" + this.getDate_payment_id() + ", crop_id=" + this.getCrop_id() + ")";
    }

    /**
     * A subclass can override this to reject equality with a plain Movimentacao, which keeps
     * equals symmetric because equals asks the other object before comparing fields.
     */
    protected boolean canEqual(Object other) {
        return other instanceof Movimentacao;
    }

    /**
     * Checks run from identity to type to canEqual, then primitives, then nullable objects,
     * returning false at the first mismatch so the cheaper checks come first.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Movimentacao)) return false;
        final Movimentacao other = (Movimentacao) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.getCodigo() != other.getCodigo()) return false;
        if (this.getMovpai_codigo() != other.getMovpai_codigo()) return false;
        if (this.getUpdated() != other.getUpdated()) return false;
        if (this.getAdm_resource() != other.getAdm_resource()) return false;
        if (this.getBusiness_unit_id() != other.getBusiness_unit_id()) return false;
        if (this.getBusiness_unit_in() != other.getBusiness_unit_in()) return false;
        if (this.getBusiness_unit_out() != other.getBusiness_unit_out()) return false;
        if (this.getCost_center_id() != other.getCost_center_id()) return false;
        if (this.getCost_center_out() != other.getCost_center_out()) return false;
        if (this.getCost_center_in() != other.getCost_center_in()) return false;
        if (this.getCounterparty_id() != other.getCounterparty_id()) return false;
        if (this.getPosition() != other.getPosition()) return false;
        if (this.getHerd_activity_id() != other.getHerd_activity_id()) return false;
        if (this.getHerd_sale_id() != other.getHerd_sale_id()) return false;
        if (this.getSecond_herd_id() != other.getSecond_herd_id()) return false;
        // Double.compare rather than == makes NaN equal to NaN and 0.0 unequal to -0.0, which
        // matches how hashCode hashes the same doubles through doubleToLongBits.
        if (Double.compare(this.getUnit_value(), other.getUnit_value()) != 0) return false;
        if (Double.compare(this.getTotal_value(), other.getTotal_value()) != 0) return false;
        if (Double.compare(this.getAmount(), other.getAmount()) != 0) return false;
        if (Double.compare(this.getUnit_cost(), other.getUnit_cost()) != 0) return false;
        if (Double.compare(this.getTotal_cost(), other.getTotal_cost()) != 0) return false;
        if (Double.compare(this.getValue(), other.getValue()) != 0) return false;
        if (this.isBuy() != other.isBuy()) return false;
        if (this.isPeriod() != other.isPeriod()) return false;
        if (this.isExtern() != other.isExtern()) return false;
        if (Double.compare(this.getSalary(), other.getSalary()) != 0) return false;
        if (Double.compare(this.getCharges(), other.getCharges()) != 0) return false;
        if (Double.compare(this.getHours(), other.getHours()) != 0) return false;
        if (Double.compare(this.getPercentage_allocation(), other.getPercentage_allocation()) != 0) return false;
        if (this.getDate_payment_id() != other.getDate_payment_id()) return false;
        if (this.getCrop_id() != other.getCrop_id()) return false;
        // Null-safe pattern: two nulls are equal, null against non-null is unequal, otherwise
        // String.equals decides.
        final String this$errormessage = this.getErrormessage();
        final String other$errormessage = other.getErrormessage();
        if (this$errormessage == null ? other$errormessage != null : !this$errormessage.equals(other$errormessage))
            return false;
        final String this$prevision = this.getPrevision();
        final String other$prevision = other.getPrevision();
        if (this$prevision == null ? other$prevision != null : !this$prevision.equals(other$prevision)) return false;
        final String this$invoice = this.getInvoice();
        final String other$invoice = other.getInvoice();
        if (this$invoice == null ? other$invoice != null : !this$invoice.equals(other$invoice)) return false;
        // Date.equals compares the millisecond timestamps, so two distinct Date objects for the
        // same instant are equal.
        final Date this$at = this.getAt();
        final Date other$at = other.getAt();
        if (this$at == null ? other$at != null : !this$at.equals(other$at)) return false;
        final String this$description = this.getDescription();
        final String other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        final String this$job_year_month = this.getJob_year_month();
        final String other$job_year_month = other.getJob_year_month();
        if (this$job_year_month == null ? other$job_year_month != null : !this$job_year_month.equals(other$job_year_month))
            return false;
        final Date this$payment_date = this.getPayment_date();
        final Date other$payment_date = other.getPayment_date();
        if (this$payment_date == null ? other$payment_date != null : !this$payment_date.equals(other$payment_date))
            return false;
        final String this$payable_type = this.getPayable_type();
        final String other$payable_type = other.getPayable_type();
        if (this$payable_type == null ? other$payable_type != null : !this$payable_type.equals(other$payable_type))
            return false;
        return true;
    }

    /**
     * Mixes the fields in the same set equals compares, so equal records always produce the same
     * hash; the int arithmetic wraps silently on overflow.
     */
    @Override
    public int hashCode() {
        // Starting from 1, each field step multiplies the running result by 59 and adds that
        // field's hash, so field order affects the result.
        final int PRIME = 59;
        int result = 1;
        final long $codigo = this.getCodigo();
        // Folds a long into an int by XOR-ing its high and low halves. For codigo 5 the high half
        // is 0, giving 5 and a result of 1*59+5 = 64; for codigo 2^32 the XOR is 2^32+1, whose low
        // 32 bits give 1.
        result = result * PRIME + (int) ($codigo >>> 32 ^ $codigo);
        final long $movpai_codigo = this.getMovpai_codigo();
        result = result * PRIME + (int) ($movpai_codigo >>> 32 ^ $movpai_codigo);
        result = result * PRIME + this.getUpdated();
        final long $adm_resource = this.getAdm_resource();
        result = result * PRIME + (int) ($adm_resource >>> 32 ^ $adm_resource);
        final long $business_unit_id = this.getBusiness_unit_id();
        result = result * PRIME + (int) ($business_unit_id >>> 32 ^ $business_unit_id);
        final long $business_unit_in = this.getBusiness_unit_in();
        result = result * PRIME + (int) ($business_unit_in >>> 32 ^ $business_unit_in);
        final long $business_unit_out = this.getBusiness_unit_out();
        result = result * PRIME + (int) ($business_unit_out >>> 32 ^ $business_unit_out);
        final long $cost_center_id = this.getCost_center_id();
        result = result * PRIME + (int) ($cost_center_id >>> 32 ^ $cost_center_id);
        final long $cost_center_out = this.getCost_center_out();
        result = result * PRIME + (int) ($cost_center_out >>> 32 ^ $cost_center_out);
        final long $cost_center_in = this.getCost_center_in();
        result = result * PRIME + (int) ($cost_center_in >>> 32 ^ $cost_center_in);
        final long $counterparty_id = this.getCounterparty_id();
        result = result * PRIME + (int) ($counterparty_id >>> 32 ^ $counterparty_id);
        final long $position = this.getPosition();
        result = result * PRIME + (int) ($position >>> 32 ^ $position);
        final long $herd_activity_id = this.getHerd_activity_id();
        result = result * PRIME + (int) ($herd_activity_id >>> 32 ^ $herd_activity_id);
        final long $herd_sale_id = this.getHerd_sale_id();
        result = result * PRIME + (int) ($herd_sale_id >>> 32 ^ $herd_sale_id);
        final long $second_herd_id = this.getSecond_herd_id();
        result = result * PRIME + (int) ($second_herd_id >>> 32 ^ $second_herd_id);
        // Doubles are hashed through their bit pattern. For 1.0 the high half is 0x3FF00000 and
        // the low half is 0, so the folded value is 1072693248; 0.0 and -0.0 have different bits
        // and so different hashes.
        final long $unit_value = Double.doubleToLongBits(this.getUnit_value());
        result = result * PRIME + (int) ($unit_value >>> 32 ^ $unit_value);
        final long $total_value = Double.doubleToLongBits(this.getTotal_value());
        result = result * PRIME + (int) ($total_value >>> 32 ^ $total_value);
        final long $amount = Double.doubleToLongBits(this.getAmount());
        result = result * PRIME + (int) ($amount >>> 32 ^ $amount);
        final long $unit_cost = Double.doubleToLongBits(this.getUnit_cost());
        result = result * PRIME + (int) ($unit_cost >>> 32 ^ $unit_cost);
        final long $total_cost = Double.doubleToLongBits(this.getTotal_cost());
        result = result * PRIME + (int) ($total_cost >>> 32 ^ $total_cost);
        final long $value = Double.doubleToLongBits(this.getValue());
        result = result * PRIME + (int) ($value >>> 32 ^ $value);
        // Booleans add 79 for true and 97 for false rather than 1 and 0.
        result = result * PRIME + (this.isBuy() ? 79 : 97);
        result = result * PRIME + (this.isPeriod() ? 79 : 97);
        result = result * PRIME + (this.isExtern() ? 79 : 97);
        final long $salary = Double.doubleToLongBits(this.getSalary());
        result = result * PRIME + (int) ($salary >>> 32 ^ $salary);
        final long $charges = Double.doubleToLongBits(this.getCharges());
        result = result * PRIME + (int) ($charges >>> 32 ^ $charges);
        final long $hours = Double.doubleToLongBits(this.getHours());
        result = result * PRIME + (int) ($hours >>> 32 ^ $hours);
        final long $percentage_allocation = Double.doubleToLongBits(this.getPercentage_allocation());
        result = result * PRIME + (int) ($percentage_allocation >>> 32 ^ $percentage_allocation);
        final long $date_payment_id = this.getDate_payment_id();
        result = result * PRIME + (int) ($date_payment_id >>> 32 ^ $date_payment_id);
        final long $crop_id = this.getCrop_id();
        result = result * PRIME + (int) ($crop_id >>> 32 ^ $crop_id);
        final String $errormessage = this.getErrormessage();
        // A null String or Date adds 43, so a null field still shifts the hash differently from a
        // field whose own hash is 0.
        result = result * PRIME + ($errormessage == null ? 43 : $errormessage.hashCode());
        final String $prevision = this.getPrevision();
        result = result * PRIME + ($prevision == null ? 43 : $prevision.hashCode());
        final String $invoice = this.getInvoice();
        result = result * PRIME + ($invoice == null ? 43 : $invoice.hashCode());
        final Date $at = this.getAt();
        result = result * PRIME + ($at == null ? 43 : $at.hashCode());
        final String $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final String $job_year_month = this.getJob_year_month();
        result = result * PRIME + ($job_year_month == null ? 43 : $job_year_month.hashCode());
        final Date $payment_date = this.getPayment_date();
        result = result * PRIME + ($payment_date == null ? 43 : $payment_date.hashCode());
        final String $payable_type = this.getPayable_type();
        result = result * PRIME + ($payable_type == null ? 43 : $payable_type.hashCode());
        return result;
    }

    /**
     * Returns the superclass copy; under Object.clone that copy is shallow, so the clone shares
     * the at and payment_date Date objects with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getCodigo() {
        return this.codigo;
    }

    public long getMovpai_codigo() {
        return this.movpai_codigo;
    }

    public String getErrormessage() {
        return this.errormessage;
    }

    public int getUpdated() {
        return this.updated;
    }

    public long getAdm_resource() {
        return this.adm_resource;
    }

    public long getBusiness_unit_id() {
        return this.business_unit_id;
    }

    public long getBusiness_unit_in() {
        return this.business_unit_in;
    }

    public long getBusiness_unit_out() {
        return this.business_unit_out;
    }

    public long getCost_center_id() {
        return this.cost_center_id;
    }

    public long getCost_center_out() {
        return this.cost_center_out;
    }

    public long getCost_center_in() {
        return this.cost_center_in;
    }

    public long getCounterparty_id() {
        return this.counterparty_id;
    }

    public long getPosition() {
        return this.position;
    }

    public long getHerd_activity_id() {
        return this.herd_activity_id;
    }

    public long getHerd_sale_id() {
        return this.herd_sale_id;
    }

    public long getSecond_herd_id() {
        return this.second_herd_id;
    }

    public double getUnit_value() {
        return this.unit_value;
    }

    public String getPrevision() {
        return this.prevision;
    }

    public String getInvoice() {
        return this.invoice;
    }

    public double getTotal_value() {
        return this.total_value;
    }

    /**
     * Returns the stored Date itself, so mutating the result changes this record and its hash.
     */
    public Date getAt() {
        return this.at;
    }

    public double getAmount() {
        return this.amount;
    }

    public double getUnit_cost() {
        return this.unit_cost;
    }

    public double getTotal_cost() {
        return this.total_cost;
    }

    public String getDescription() {
        return this.description;
    }

    public double getValue() {
        return this.value;
    }

    public boolean isBuy() {
        return this.buy;
    }

    public boolean isPeriod() {
        return this.period;
    }

    public boolean isExtern() {
        return this.extern;
    }

    public String getJob_year_month() {
        return this.job_year_month;
    }

    public double getSalary() {
        return this.salary;
    }

    public double getCharges() {
        return this.charges;
    }

    public double getHours() {
        return this.hours;
    }

    /**
     * Returns the stored reference, with the same sharing as getAt.
     */
    public Date getPayment_date() {
        return this.payment_date;
    }

    public double getPercentage_allocation() {
        return this.percentage_allocation;
    }

    public String getPayable_type() {
        return this.payable_type;
    }

    public long getDate_payment_id() {
        return this.date_payment_id;
    }

    /**
     * Plain accessor; crop_id defaults to 0 when never set.
     */
    public long getCrop_id() {
        return this.crop_id;
    }
}
