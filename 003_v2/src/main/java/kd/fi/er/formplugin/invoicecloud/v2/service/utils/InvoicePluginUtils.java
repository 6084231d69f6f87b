/*
 * Counts the invoiceentry rows and writes that count, formatted into a localized text, onto the
 * relateimportlabelap label. A form without that label is left as it is.
 */
package kd.fi.er.formplugin.invoicecloud.v2.service.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

public class InvoicePluginUtils {

    /**
     * Shows how many invoices the bill has on the import label.
     */
    public static void updateInvoiceLabel(IFormView view) {
        Label label = (Label) view.getControl("relateimportlabelap");
        if (label != null) {
            int count = view.getModel().getEntryEntity("invoiceentry").size();
            label.setText(String.format(ResManager.loadKDString("发票（%s）", "InvoicePluginUtils_0", "fi-er-formplugin"), count));
        }
    }
}
