package kd.fi.er.business.invoicecloud;

/**
 * Where an expense row or an invoice came from.
 */
public enum ItemFrom {

    InvoiceCloud("1");

    private final String value;

    ItemFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
