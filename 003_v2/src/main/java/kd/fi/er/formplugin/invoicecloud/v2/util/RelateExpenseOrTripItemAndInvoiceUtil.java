/*
 * Relates expense rows and invoices in two passes. First it adds an invoiceitementry row for every
 * expense and invoice pair not yet linked, so repeated calls add no duplicates. Then it rewrites
 * the joined invoice numbers and codes on the expense rows involved. For two rows and three
 * invoices with no prior links, six item rows are added; a null list of either kind changes
 * nothing.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;

public class RelateExpenseOrTripItemAndInvoiceUtil {

    /**
     * Relates each chosen expense row with each chosen invoice through an item row holding both
     * ids, then writes the joined numbers and codes of each row's invoices on the row.
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill, List<Long> expenseIds, List<Long> invoiceIds) {
        if (expenseIds == null || invoiceIds == null) {
            return;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection items = view.getModel().getEntryEntity("invoiceitementry");
        for (Long expenseId : expenseIds) {
            for (Long invoiceId : invoiceIds) {
                // A pair already linked by an item row is skipped; only the two ids are set on a
                // new item row.
                if (items.stream().noneMatch(item -> item.getLong("itementryid") == expenseId && item.getLong("invoiceheadentryid") == invoiceId)) {
                    DynamicObject item = items.addNew();
                    item.set("id", ORM.create().genLongId(view.getEntityId()));
                    item.set("invoiceheadentryid", invoiceId);
                    item.set("itementryid", expenseId);
                }
            }
        }
        // Index 0 restricts a trip bill to the expense rows of its first trip row. Rows not in
        // expenseIds keep their previous invoice text.
        for (DynamicObject row : bill.getBillExpenseInfoFildKeyType().getExpenseEntryEntities(view.getModel(), 0)) {
            if (expenseIds.contains(row.getPkValue())) {
                // The row's invoices are gathered from the bill record, and the joined numbers and
                // codes pass through the limit helpers before being written.
                List<DynamicObject> invoices = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, (Long) row.getPkValue());
                row.set("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoices.stream().map(invoice -> invoice.getString("invoiceno")).collect(Collectors.joining(","))));
                row.set("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoices.stream().map(invoice -> invoice.getString("invoicecode")).collect(Collectors.joining(","))));
            }
        }
    }
}
