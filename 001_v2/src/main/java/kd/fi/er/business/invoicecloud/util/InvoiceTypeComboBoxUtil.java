package kd.fi.er.business.invoicecloud.util;

import java.util.Set;

import com.google.common.collect.Sets;

public class InvoiceTypeComboBoxUtil {

    /**
     * Type codes of the special VAT invoices: paper (4), electronic (20) and fully digital (28).
     */
    public static Set<String> loadSpecialInvoiceTypes() {
        return Sets.newHashSet("4", "20", "28");
    }
}
