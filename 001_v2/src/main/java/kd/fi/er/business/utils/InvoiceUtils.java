package kd.fi.er.business.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Invoices of a bill and how they map to its expense rows: an invoice (invoiceentry row) is mapped
 * to an expense row through an item (invoiceitementry row) whose itementryid is that row's id.
 */
public class InvoiceUtils {

    /** Length of the expense rows' invoice number and invoice code fields. */
    private static final int INVOICE_FIELD_LENGTH = 255;

    /** Items mapped to the expense row. */
    public static List<DynamicObject> getAutoInvoiceItemByItemId(DynamicObject bill, Long itemId) {
        return bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(item -> itemId.equals(item.getLong("itementryid"))).collect(Collectors.toList());
    }

    /** Invoices still on the bill that are mapped to the expense row. */
    public static List<DynamicObject> getAutoInvoiceInfoByItemId(DynamicObject bill, Long itemId) {
        Set<Long> invoiceIds = getAutoInvoiceItemByItemId(bill, itemId).stream().map(item -> item.getLong("invoiceheadentryid")).collect(Collectors.toSet());
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(invoice.getPkValue())).collect(Collectors.toList());
    }

    /** Expense rows the invoices are mapped to. */
    public static List<Long> getAutoItemIdByInvoiceHeadIds(IDataModel model, Collection<Long> invoiceHeadIds, String entryKey) {
        return model.getEntryEntity("invoiceitementry").stream()
                .filter(item -> invoiceHeadIds.contains(item.getLong("invoiceheadentryid")) && item.getLong("itementryid") != 0L)
                .map(item -> item.getLong("itementryid")).distinct().collect(Collectors.toList());
    }

    /** Mapped invoices none of whose expense rows remain. */
    public static Set<Long> needDeleteInvoiceIndex(DynamicObject bill, Set<Long> existItemEntryIds) {
        Set<Long> mapped = new HashSet<>();
        Set<Long> stillMapped = new HashSet<>();
        for (DynamicObject item : bill.getDynamicObjectCollection("invoiceitementry")) {
            if (item.getLong("itementryid") != 0L) {
                mapped.add(item.getLong("invoiceheadentryid"));
                if (existItemEntryIds.contains(item.getLong("itementryid"))) {
                    stillMapped.add(item.getLong("invoiceheadentryid"));
                }
            }
        }
        mapped.removeAll(stillMapped);
        return mapped;
    }

    /** Expense row id to the ids of the invoices on the bill mapped to it. */
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfo(DynamicObject bill) {
        Set<Object> invoiceIds = bill.getDynamicObjectCollection("invoiceentry").stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        Map<Long, Set<Long>> mapping = new HashMap<>();
        for (DynamicObject item : bill.getDynamicObjectCollection("invoiceitementry")) {
            if (item.getLong("itementryid") != 0L && invoiceIds.contains(item.getLong("invoiceheadentryid"))) {
                mapping.computeIfAbsent(item.getLong("itementryid"), id -> new HashSet<>()).add(item.getLong("invoiceheadentryid"));
            }
        }
        return mapping;
    }

    public static String getLimitedInvoiceNo(String invoiceNo) {
        return StringUtils.left(invoiceNo, INVOICE_FIELD_LENGTH);
    }

    public static String getLimitedInvoiceCode(String invoiceCode) {
        return StringUtils.left(invoiceCode, INVOICE_FIELD_LENGTH);
    }

    /** Whether the invoice rows being deleted were allowed to go (the thread's canDeleteInvoice). */
    public static boolean isDeleting(IFormView view) {
        return Boolean.TRUE.equals(ThreadCache.get("canDeleteInvoice"));
    }

    /** Hides viewinvoice once a delete has taken the last invoice. */
    public static void invoiceDeletePageRule(IFormView view, boolean deleting) {
        if (deleting && view.getModel().getEntryEntity("invoiceentry").isEmpty()) {
            view.setVisible(Boolean.FALSE, "viewinvoice");
        }
    }

    /** The field is enabled only while the bill has no invoices. */
    public static void updateAutomapinvoiceEnable(IFormView view, String key) {
        view.setEnable(view.getModel().getEntryEntity("invoiceentry").isEmpty(), key);
    }
}
