package kd.fi.er.business.invoicecloud.util;

import kd.bos.form.IFormView;

public class InvoiceProcessUtil {

    /**
     * The head's invoicevalidatesummary: how many invoice rows are not checked ("1").
     */
    public static void updateInvoiceValidateSummary(IFormView view) {
        long notChecked = view.getModel().getEntryEntity("invoiceentry").stream()
                .filter(invoice -> !"1".equals(invoice.getString("checkresult"))).count();
        view.getModel().setValue("invoicevalidatesummary", (int) notChecked);
    }
}
