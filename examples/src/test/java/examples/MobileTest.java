/*
 * Drives the mobile invoice plug-in through a form view that MobileExample opens. Each test gets a
 * fresh view and plug-in. A test taps labels and then calls closedCallBack directly, as if a popup
 * had closed with data. It then reads the model's entries and the ordered "told" list in which the
 * view records what it was asked to show.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap.ErNoAutoMapMobPlugin;

public class MobileTest {

    private FormView view;
    private ErNoAutoMapMobPlugin plugin;

    @Before
    public void setUp() {
        view = MobileExample.open();
        // addPlugin hands the plug-in its view and lets it register listeners, so it must run
        // before any tap.
        plugin = view.addPlugin(new ErNoAutoMapMobPlugin());
    }

    private List<DynamicObject> entry(String key) {
        return view.getModel().getEntryEntity(key);
    }

    /**
     * The cast is needed because only BillModel exposes told. Entries are appended in call order,
     * so tests index into it.
     */
    private List<String> told() {
        return ((BillModel) view.getModel()).told;
    }

    private void importTwoInvoices() {
        MobileExample.tap(plugin, "relateimportlabelap");
        // The action id must equal the one the picker was opened with, because closedCallBack uses
        // it to tell the import apart from the relate dialog.
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "relateimportlabelap", MobileExample.pickedInvoices()));
    }

    @Test
    public void importedInvoicesBecomeInvoiceCloudRowsWithTheirItems() {
        importTwoInvoices();
        assertEquals("showForm [er_invoicecloud_picker_mob, Floating, relateimportlabelap]", told().get(0));
        assertEquals(2, entry("invoiceentry").size());
        DynamicObject invoice = entry("invoiceentry").get(1);
        assertEquals("04400002", invoice.get("invoiceno"));
        assertEquals("1", invoice.get("invoicefrom"));
        // A row without an id reports 0L as its key, so a non-zero key shows the import assigned
        // one, which the item row then points to through invoiceheadentryid.
        assertNotEquals(0L, invoice.getPkValue());
        assertEquals(invoice.getPkValue(), entry("invoiceitementry").get(1).get("invoiceheadentryid"));
        assertEquals("交通", entry("invoiceitementry").get(1).get("goodsname"));
        // The label text carries the invoice count, 2 after this import.
        assertEquals("发票（2）", ((Label) view.getControl("relateimportlabelap")).getText());
    }

    @Test
    public void relatingAsksForRowsAndInvoicesFirst() {
        MobileExample.tap(plugin, "relatelabelap");
        MobileExample.addExpense(view, "120");
        MobileExample.tap(plugin, "relatelabelap");
        // No showForm is recorded between the two taps. The first tap fails for lack of expense
        // rows, and the second for lack of invoices.
        assertEquals(Arrays.asList("tip [请先添加费用明细。]", "tip [请先导入发票。]"), told());
    }

    @Test
    public void chosenRowsAreRelatedToEachChosenInvoice() {
        MobileExample.addExpense(view, "120");
        MobileExample.addExpense(view, "80");
        importTwoInvoices();
        MobileExample.tap(plugin, "relatelabelap");
        assertEquals("showForm [er_invoice_relate_expense, Floating, er_invoice_relate_expense]", told().get(told().size() - 1));
        // The expense row already has a key when the dialog opens, so the new item rows can point
        // at it.
        assertNotEquals(0L, entry("expenseentryentity").get(1).getPkValue());

        // Expense row 1 is related to invoices 0 and 1. Their numbers and links are joined with
        // commas, and the item entry grows from 2 to 4 rows.
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", MobileExample.chosen(view, Arrays.asList(1), Arrays.asList(0, 1))));
        assertEquals("04400001,04400002", entry("expenseentryentity").get(1).get("invoiceno_entry"));
        assertEquals("044001,044002", entry("expenseentryentity").get(1).get("invoicelink"));
        assertEquals(4, entry("invoiceitementry").size());
        assertEquals(entry("expenseentryentity").get(1).getPkValue(), entry("invoiceitementry").get(3).get("itementryid"));

        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", null));
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", new HashMap<>()));
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", MobileExample.chosen(view, Arrays.asList(0), Collections.emptyList())));
        // Null data, an empty map and an empty invoice choice all add no items. Row 0 never gets
        // invoice numbers, and getString turns its missing value into "".
        assertEquals(4, entry("invoiceitementry").size());
        assertTrue(entry("expenseentryentity").get(0).getString("invoiceno_entry").isEmpty());
    }

    @Test
    public void switchingAutoMappingOnClearsTheNeedToSupplementInvoices() {
        // Turning auto-mapping off sets needsuppleinvoice to "1", and turning it on sets it back
        // to "0".
        MobileExample.switchAutoMap(plugin, false);
        assertEquals("1", view.getModel().getValue("needsuppleinvoice"));
        MobileExample.switchAutoMap(plugin, true);
        assertEquals("0", view.getModel().getValue("needsuppleinvoice"));
    }
}
