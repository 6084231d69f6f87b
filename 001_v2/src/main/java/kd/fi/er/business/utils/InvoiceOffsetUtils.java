package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

/**
 * Tax offset of invoices: an item offsets when it is deductible.
 */
public class InvoiceOffsetUtils {

    public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> items) {
        return items.filter(item -> item.getBoolean("deductible"));
    }

    public static Stream<DynamicObject> getNotOffsetInvoiceItem(Stream<DynamicObject> items) {
        return items.filter(item -> !item.getBoolean("deductible"));
    }

    /** The expense row has mapped items and all of them are deductible. */
    public static boolean getExpenseRowMapInvoicesOffset(DynamicObject bill, Long expenseRowId, IFormView view) {
        List<DynamicObject> items = InvoiceUtils.getAutoInvoiceItemByItemId(bill, expenseRowId);
        return !items.isEmpty() && items.stream().allMatch(item -> item.getBoolean("deductible"));
    }

    /**
     * For each of the invoices still on the bill: the offset amount is the tax of its items mapped to
     * expense rows that offset, the out amount the tax of the others.
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, Set<Long> invoiceIds, BillExpenseInfoFildKeyType billType) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        int parents = billType == BillExpenseInfoFildKeyType.TripReimburse ? bill.getDynamicObjectCollection("tripentry").size() : 1;
        Set<Object> offsetRowIds = Stream.iterate(0, i -> i + 1).limit(parents)
                .flatMap(parentIndex -> billType.getExpenseEntryEntities(bill, parentIndex).stream())
                .filter(row -> row.getBoolean("offset")).map(DynamicObject::getPkValue).collect(Collectors.toSet());
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            if (!invoiceIds.contains(invoice.getPkValue())) {
                continue;
            }
            BigDecimal offset = BigDecimal.ZERO;
            BigDecimal out = BigDecimal.ZERO;
            for (DynamicObject item : bill.getDynamicObjectCollection("invoiceitementry")) {
                if (invoice.getPkValue().equals(item.getLong("invoiceheadentryid"))) {
                    if (offsetRowIds.contains(item.getLong("itementryid"))) {
                        offset = offset.add(item.getBigDecimal("invoiceitemtaxamout"));
                    } else {
                        out = out.add(item.getBigDecimal("invoiceitemtaxamout"));
                    }
                }
            }
            invoice.set("invoiceoffsetamount", offset);
            invoice.set("invoiceoutamount", out);
        }
    }
}
