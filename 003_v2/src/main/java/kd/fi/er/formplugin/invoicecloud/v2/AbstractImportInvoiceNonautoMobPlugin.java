/*
 * Subclasses supply the button key, the callback key, the bill type and an acceptance check.
 * registerListener wires the button, click opens the picker as a floating form with a close
 * callback, and closedCallBack turns the returned list into invoiceentry rows. Each invoice's
 * items become invoiceitementry rows linked back by invoiceheadentryid. Only when the subclass's
 * check accepts the invoices are the new invoices related to the bill's expense rows. A handled
 * callback ends by refreshing the view whether or not mapping ran.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

/**
 * Mobile bills that import invoices from the invoice cloud without mapping them automatically:
 * tapping the click key opens the invoice cloud's picker, and the invoices picked become invoice
 * rows of the bill.
 */
public abstract class AbstractImportInvoiceNonautoMobPlugin extends AbstractMobBillPlugIn {

    /** The invoice cloud's picker of the mobile bills. */
    private static final String INVOICE_PICKER = "er_invoicecloud_picker_mob";

    @Override
    public void registerListener(EventObject e) {
        // Registers the one control whose clicks this plug-in acts on; click filters on the same
        // key.
        addClickListeners(getClickKey());
    }

    @Override
    public void click(EventObject evt) {
        // Acts only when the event comes from a control whose key is the click key; any other
        // source is ignored.
        if (evt.getSource() instanceof Control && getClickKey().equals(((Control) evt.getSource()).getKey())) {
            importInvoiceMob(getClickKey());
        }
    }

    protected void importInvoiceMob(String key) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(INVOICE_PICKER);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback carries getCloseCallBackKey. closedCallBack compares it with the action id
        // to know that this picker is the form that closed.
        showParameter.setCloseCallBack(new CloseCallBack(this, getCloseCallBackKey()));
        getView().showForm(showParameter);
    }

    /**
     * The picked invoices, each a map of invoice fields with its "items", become invoice rows from
     * the invoice cloud.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returns without touching the bill, and without refreshing, for other callbacks or when
        // the picker returns anything other than a List.
        if (!getCloseCallBackKey().equals(closedCallBackEvent.getActionId()) || !(closedCallBackEvent.getReturnData() instanceof List)) {
            return;
        }
        List<Map<String, Object>> invoices = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
        DynamicObject bill = getModel().getDataEntity(true);
        List<Long> invoiceIds = new ArrayList<>();
        for (Map<String, Object> invoice : invoices) {
            // Every field of the invoice map, items included, is copied onto the new row. That is
            // why items is then removed from the row's values.
            DynamicObject invoiceRow = bill.getDynamicObjectCollection("invoiceentry").addNew();
            invoice.forEach(invoiceRow::set);
            invoiceRow.getValues().remove("items");
            // The id is set after the copy, so a generated key replaces any id the map carried.
            invoiceRow.set("id", ORM.create().genLongId(getView().getEntityId()));
            invoiceRow.set("invoicefrom", ItemFrom.InvoiceCloud.getValue());
            // Collects the new rows' keys; these, not ids from the maps, are what the mapping step
            // relates.
            invoiceIds.add((Long) invoiceRow.getPkValue());
            // An invoice without an items list adds no item rows.
            for (Map<String, Object> item : (List<Map<String, Object>>) invoice.getOrDefault("items", Collections.emptyList())) {
                DynamicObject itemRow = bill.getDynamicObjectCollection("invoiceitementry").addNew();
                item.forEach(itemRow::set);
                itemRow.set("id", ORM.create().genLongId(getView().getEntityId()));
                // Each item row points to its invoice row through that row's new key, which is why
                // the invoice id is set before its items are added.
                itemRow.set("invoiceheadentryid", invoiceRow.getPkValue());
            }
        }
        // The check sees the raw invoice maps, not the new rows. When it returns false, the
        // invoices stay imported but are not mapped to any expense row.
        if (check(new InvoiceContext(invoices, getBillType()))) {
            // Index 0 gives a trip bill's first trip row's expense rows; daily and public bills
            // ignore the index.
            List<Long> expenseIds = getBillOfInvoice().getBillExpenseInfoFildKeyType().getExpenseEntryEntities(getModel(), 0).stream()
                    .map(row -> (Long) row.getPkValue()).collect(Collectors.toList());
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(), getBillOfInvoice(), expenseIds, invoiceIds);
        }
        loadAfterProcessUpdateView();
    }

    /** The entry has rows. */
    protected boolean checkBeforeRelate(String entry) {
        return !getModel().getEntryEntity(entry).isEmpty();
    }

    protected void loadAfterProcessUpdateView() {
        // Hook run after every handled import; by default it redraws the whole view.
        getView().updateView();
    }

    protected abstract BillOfInvoice getBillOfInvoice();

    /**
     * Returning false leaves the imported invoices on the bill without relating them to expense
     * rows.
     */
    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * Action id given to the picker's close callback and matched in closedCallBack.
     */
    protected abstract String getCloseCallBackKey();

    /**
     * Bill type put into the InvoiceContext that check receives.
     */
    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    protected abstract String getClickKey();
}
