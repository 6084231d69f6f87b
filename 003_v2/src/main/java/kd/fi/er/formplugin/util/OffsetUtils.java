package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;

public class OffsetUtils {

    /**
     * The head's sumoffsetamount: the tax of the expense rows (of every trip row, on a trip bill)
     * that offset.
     */
    public static void setHeadSumOffsetAmount(IDataModel model) {
        DynamicObject bill = model.getDataEntity(true);
        Stream<DynamicObject> rows = bill.containsProperty("tripentry")
                ? bill.getDynamicObjectCollection("tripentry").stream().flatMap(trip -> trip.getDynamicObjectCollection("entryentity").stream())
                : bill.getDynamicObjectCollection("expenseentryentity").stream();
        model.setValue("sumoffsetamount", rows.filter(row -> row.getBoolean("offset"))
                .map(row -> row.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * How an expense row relates to its invoices (rows : invoices), from the rows they map to.
     */
    public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceIds) {
        boolean oneRow = InvoiceUtils.getAutoItemIdByInvoiceHeadIds(model, invoiceIds, null).size() <= 1;
        if (invoiceIds.size() <= 1) {
            return oneRow ? ItemInvoiceRelationEnum.IsOneForOne : ItemInvoiceRelationEnum.IsNForOne;
        }
        return oneRow ? ItemInvoiceRelationEnum.IsOneForN : ItemInvoiceRelationEnum.IsNForN;
    }
}
