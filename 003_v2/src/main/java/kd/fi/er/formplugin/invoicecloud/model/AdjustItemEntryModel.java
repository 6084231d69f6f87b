/*
 * A plain bean with no logic that carries one expense row's id and amounts. It also holds its tax
 * rate, the joined invoice numbers and codes, seat grades and airport construction fee. A caller
 * sets these values and later reads them back.
 */
package kd.fi.er.formplugin.invoicecloud.model;

import java.math.BigDecimal;
import java.util.Map;

/**
 * What an expense row loses, and takes from its remaining invoices, when some of its invoices
 * are deleted.
 */
public class AdjustItemEntryModel {

    /**
     * Primary key of the expense row these values describe.
     */
    private Long entryId;
    private BigDecimal totalAmount;
    /**
     * Tax rate applied to the row's amounts.
     */
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private BigDecimal excludeTaxAmount;
    /**
     * The row's invoice numbers joined into one string; unionInvoiceCode holds the codes in the
     * same way.
     */
    private String unionInvoiceNo;
    private String unionInvoiceCode;
    /**
     * Seat grade text keyed by a Long id; setSeatGrade stores the map it is given, so later
     * changes to that map show here.
     */
    private Map<Long, String> seatGrade;
    /**
     * Airport construction fee amount of the row.
     */
    private BigDecimal airportConstructionFee;

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getExcludeTaxAmount() {
        return excludeTaxAmount;
    }

    public void setExcludeTaxAmount(BigDecimal excludeTaxAmount) {
        this.excludeTaxAmount = excludeTaxAmount;
    }

    public String getUnionInvoiceNo() {
        return unionInvoiceNo;
    }

    public void setUnionInvoiceNo(String unionInvoiceNo) {
        this.unionInvoiceNo = unionInvoiceNo;
    }

    public String getUnionInvoiceCode() {
        return unionInvoiceCode;
    }

    public void setUnionInvoiceCode(String unionInvoiceCode) {
        this.unionInvoiceCode = unionInvoiceCode;
    }

    public Map<Long, String> getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(Map<Long, String> seatGrade) {
        this.seatGrade = seatGrade;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }
}
