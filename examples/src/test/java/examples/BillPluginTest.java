/*
 * Tests InvoiceCommonBillPlugin on daily and trip reimbursement bills and one er_checkingpaybill,
 * all opened by BillExample, whose second argument sets automapinvoice. Before each test,
 * BillExample.setUpCompanies runs again. Tests drive toolbar clicks, row deletions,
 * afterDeleteEntry and cost-company changes, then check the expense row ids (11 to 14 as opened),
 * the invoice rows, row and head amounts, and the messages in the model's told list. Expense rows
 * are read through the bill type from ErEntityTypeUtils, so the same assertions fit both daily and
 * trip bills.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.InvoiceCommonBillPlugin;

public class BillPluginTest {

    private static final String DAILY = "er_dailyreimbursebill";
    private static final String TRIP = "er_tripreimbursebill";

    @Before
    public void setUp() {
        BillExample.setUpCompanies();
    }

    private static List<DynamicObject> rows(FormView view) {
        return ErEntityTypeUtils.getBillType(view.getEntityId()).getExpenseEntryEntities(view.getModel().getDataEntity(), 0);
    }

    /**
     * Joins pk values with commas, giving "11,12,13,14" for a bill as opened.
     */
    private static String ids(List<DynamicObject> records) {
        return records.stream().map(record -> String.valueOf(record.getPkValue())).collect(Collectors.joining(","));
    }

    private static List<String> told(FormView view) {
        return ((BillModel) view.getModel()).told;
    }

    private static void assertAmount(String expected, DynamicObject row, String key) {
        // compareTo ignores scale, so "391" matches 391.00; the failure message shows the key and
        // its actual value.
        assertEquals(key + " " + row.get(key), 0, new BigDecimal(expected).compareTo(row.getBigDecimal(key)));
    }

    @Test
    public void guardsCancelWithATipOnlyWhenTheUtilRefuses() {
        FormView view = BillExample.open(DAILY, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        Toolbar toolbar = (Toolbar) view.getControl("advcontoolbarap3");
        EntryGrid grid = (EntryGrid) view.getControl("expenseentryentity");
        assertTrue(toolbar.getListeners().contains(plugin));

        // Of the five calls up to the merge on rows 1 and 3, three return false, yet told then
        // holds only two entries, so at least one false result adds no message.
        assertFalse(BillExample.beforeItemClick(plugin, toolbar, "expenseimportinvoice"));
        assertTrue(BillExample.beforeItemClick(plugin, toolbar, "split"));
        grid.selectRows(1);
        assertFalse(BillExample.beforeItemClick(plugin, toolbar, "split"));
        grid.selectRows(0, 1);
        assertTrue(BillExample.beforeItemClick(plugin, toolbar, "merge"));
        // Rows 1 and 3 (ids 12 and 14) share the splitline "13", and with that split mark the
        // merge below returns false.
        rows(view).get(1).set("splitline", "13");
        rows(view).get(3).set("splitline", "13");
        grid.selectRows(1, 3);
        assertFalse(BillExample.beforeItemClick(plugin, toolbar, "merge"));
        assertEquals(2, told(view).size());

        // Once isenableinvoice is off, the red import returns true while importinvoiceallforone is
        // cancelled, and the two steps add two more messages.
        view.getModel().setValue("isenableinvoice", false);
        assertTrue(BillExample.beforeItemClick(plugin, toolbar, "redexpenseimportinvoice"));
        BeforeClickEvent importAll = new BeforeClickEvent(view.getControl("importinvoiceallforone"));
        plugin.beforeClick(importAll);
        assertTrue(importAll.isCancel());
        assertEquals(4, told(view).size());
    }

    @Test
    public void aSplitParentAndItsSharedInvoiceCannotBeDeleted() {
        FormView view = BillExample.open(DAILY, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        // Row 3 (id 14) is marked as a split of "12" that takes its invoice from that parent, so
        // neither row 12 nor invoice 2 can be deleted below.
        rows(view).get(3).set("splitline", "12");
        rows(view).get(3).set("invoicefromparent", true);
        BillExample.deleteRows(plugin, "expenseentryentity", 1);
        BillExample.deleteRows(plugin, "invoiceentry", 2);
        assertEquals("11,12,13,14", ids(rows(view)));
        assertEquals(3, view.getModel().getEntryEntity("invoiceentry").size());
        // Invoice 0 can be deleted, but no expense row goes with it.
        BillExample.deleteRows(plugin, "invoiceentry", 0);
        assertEquals("11,12,13,14", ids(rows(view)));
        assertEquals("22,23", ids(view.getModel().getEntryEntity("invoiceentry")));
        // Deleting the split child together with its parent goes through, leaving 11 and 13.
        BillExample.deleteRows(plugin, "expenseentryentity", 1, 3);
        assertEquals("11,13", ids(rows(view)));
    }

    @Test
    public void aDeleteThatIsRefusedOrNotAutoMappedLeavesNothingForTheNextDelete() {
        FormView view = BillExample.open(DAILY, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        rows(view).get(3).set("splitline", "12");
        BillExample.deleteRows(plugin, "expenseentryentity", 1);
        BillExample.deleteRows(plugin, "expenseentryentity", 3);
        assertEquals("11,12,13", ids(rows(view)));
        // The refused delete of row 12 is followed by a delete of row 14; invoice 2's
        // invoiceoffsetamount stays null, so the second delete applied nothing left over from the
        // refused one.
        assertNull(view.getModel().getEntryEntity("invoiceentry").get(2).get("invoiceoffsetamount"));

        view = BillExample.open(DAILY, false);
        plugin = BillExample.plugin(view);
        // With auto-mapping off, this delete leaves the rows alone; switching it on before the
        // next delete still leaves all four rows.
        BillExample.deleteRows(plugin, "invoiceentry", 2);
        view.getModel().setValue("automapinvoice", true);
        BillExample.deleteRows(plugin, "invoiceentry", 1);
        assertEquals("11,12,13,14", ids(rows(view)));
    }

    @Test
    public void onATripBillTheInvoiceOfASplitParentUnderAnotherTripRowCannotBeDeleted() {
        FormView view = BillExample.open(TRIP, true);
        // The new trip row's own entryentity gets a split child of row 12 sharing its invoice, so
        // invoice 2 cannot be deleted even though the child sits under a different trip row.
        DynamicObject split = view.getModel().getEntryEntity("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        split.set("splitline", "12");
        split.set("invoicefromparent", true);
        BillExample.deleteRows(BillExample.plugin(view), "invoiceentry", 2);
        assertEquals(3, view.getModel().getEntryEntity("invoiceentry").size());
    }

    @Test
    public void anInvoiceDeleteOnACheckingPayBillGoesThrough() {
        FormView view = BillExample.open("er_checkingpaybill", true);
        BillExample.deleteRows(BillExample.plugin(view), "invoiceentry", 0);
        assertEquals("22,23", ids(view.getModel().getEntryEntity("invoiceentry")));
    }

    @Test
    public void changeInvoiceClicksSupplementInvoiceWhenTheToolbarIsThere() {
        FormView view = BillExample.open(DAILY, true);
        BillExample.plugin(view);
        Toolbar toolbar = (Toolbar) view.getControl("advcontoolbarap22");
        // One click on changeinvoice records supplementinvoice after it on the same toolbar.
        toolbar.itemClick("changeinvoice", "");
        assertEquals("[changeinvoice, supplementinvoice]", toolbar.getClicked().toString());
    }

    @Test
    public void deletingInvoicesDeletesOneAndNForOneRowsAndAdjustsOneForNRows() {
        for (String entityId : new String[] { DAILY, TRIP }) {
            FormView view = BillExample.open(entityId, true);
            InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
            boolean trip = entityId.equals(TRIP);
            // Deleting invoices 0 and 2 removes rows 12 and 13; row 11 keeps invoice 22, and its
            // values (N2, C2, tax rate 6) are checked next.
            BillExample.deleteRows(plugin, "invoiceentry", 0, 2);

            assertEquals("11,14", ids(rows(view)));
            DynamicObject row = rows(view).get(0);
            // Trip bills keep the total in orientryamount and the amount without tax in
            // notaxamount; daily bills use expenseamount and orientryamount. In both, 391 - 24 =
            // 367.
            assertAmount("391", row, trip ? "orientryamount" : "expenseamount");
            assertAmount("24", row, "taxamount");
            assertAmount("367", row, trip ? "notaxamount" : "orientryamount");
            assertEquals("N2", row.get("invoiceno_entry"));
            assertEquals("C2", row.get("invoicelink"));
            assertAmount("6", row, "taxrate");
            assertEquals(BigDecimal.TEN, row.get("airportconstructionfee"));
            assertEquals(trip ? "二等座" : "住宿", row.get(trip ? "seatgrade" : "expensegoodsname"));
            assertTrue(row.getBoolean("offset"));
            assertTrue(row.getBoolean(trip ? "isvactax" : "is_special_invoice"));
            assertEquals("22", ids(view.getModel().getEntryEntity("invoiceentry")));
            assertEquals("22", view.getModel().getEntryEntity("invoiceitementry").stream().map(item -> item.getString("invoiceheadentryid")).collect(Collectors.joining()));
            DynamicObject head = view.getModel().getDataEntity();
            assertEquals(1, head.get("invoicevalidatesummary"));
            assertAmount("24", head, "sumoffsetamount");
            assertTrue(told(view).contains("setEnable [false, [automapinvoice]]"));
        }
    }

    @Test
    public void negativeTaxBecomesZeroAndTheTotalTurnsIntoTheNoTaxAmount() {
        FormView view = BillExample.open(TRIP, true);
        // Setting tax and deductible tax to 5 means subtracting the deleted invoice's tax would go
        // below zero; both end at zero, and notaxamount becomes the whole 391.
        rows(view).get(0).set("taxamount", new BigDecimal("5"));
        rows(view).get(0).set("deductibletax", new BigDecimal("5"));
        BillExample.deleteRows(BillExample.plugin(view), "invoiceentry", 0);
        DynamicObject row = rows(view).get(0);
        assertEquals(BigDecimal.ZERO, row.get("taxamount"));
        assertEquals(BigDecimal.ZERO, row.get("deductibletax"));
        assertAmount("391", row, "notaxamount");
    }

    @Test
    public void withoutOffsetOfImportTaxAllDeletedTaxIsSubtracted() {
        DynamicObject config = kd.bos.orm.ORM.STORE.get("er_invoicecloudconfig").get(0);
        // With nonoffsetimporttaxamount set, deleting invoice 0 leaves tax 21, and 391 - 21 = 370
        // becomes orientryamount.
        config.set("nonoffsetimporttaxamount", true);
        FormView view = BillExample.open(DAILY, true);
        BillExample.deleteRows(BillExample.plugin(view), "invoiceentry", 0);
        DynamicObject row = rows(view).get(0);
        assertAmount("391", row, "expenseamount");
        assertAmount("21", row, "taxamount");
        assertAmount("370", row, "orientryamount");
    }

    @Test
    public void aRowWithNoInvoiceLeftIsDeletedAndRowsOnSharedInvoicesAreAdjusted() {
        FormView view = BillExample.open(DAILY, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        // Removing the first two invoices removes only row 11, and viewinvoice stays visible while
        // invoices remain.
        BillExample.deleteRows(plugin, "invoiceentry", 0, 1);
        assertEquals("12,13,14", ids(rows(view)));
        assertFalse(told(view).contains("setVisible [false, [viewinvoice]]"));
        // Deleting the last shared invoice leaves only row 14, and viewinvoice is then hidden.
        BillExample.deleteRows(plugin, "invoiceentry", 0);
        assertEquals("14", ids(rows(view)));
        assertTrue(told(view).contains("setVisible [false, [viewinvoice]]"));

        view = BillExample.open(DAILY, true);
        // This extra item maps invoice 22 to row 12 as well, so deleting invoice 22 keeps every
        // row and only adjusts rows 11 and 12 (expense 109, N1 and N3).
        DynamicObject shared = view.getModel().getEntryEntity("invoiceitementry").addNew();
        shared.set("invoiceheadentryid", 22L);
        shared.set("itementryid", 12L);
        BillExample.deleteRows(BillExample.plugin(view), "invoiceentry", 1);
        assertEquals("11,12,13,14", ids(rows(view)));
        assertAmount("109", rows(view).get(0), "expenseamount");
        assertEquals("N1", rows(view).get(0).get("invoiceno_entry"));
        assertEquals("N3", rows(view).get(1).get("invoiceno_entry"));
    }

    @Test
    public void deletingExpenseRowsDeletesInvoicesMappedToNoRowAndRefreshesTheOthers() {
        FormView view = BillExample.open(DAILY, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        // Deleting rows 11 and 12 leaves only invoice 23, with offset 0 and out amount 9;
        // iscurrency is enabled again only after the last row goes and the invoice entry is empty.
        BillExample.deleteRows(plugin, "expenseentryentity", 0, 1);
        assertEquals("23", ids(view.getModel().getEntryEntity("invoiceentry")));
        DynamicObject invoice = view.getModel().getEntryEntity("invoiceentry").get(0);
        assertEquals(BigDecimal.ZERO, invoice.get("invoiceoffsetamount"));
        assertEquals(new BigDecimal("9"), invoice.get("invoiceoutamount"));
        assertFalse(told(view).contains("setEnable [true, [iscurrency]]"));

        BillExample.deleteRows(plugin, "expenseentryentity", 0);
        assertTrue(view.getModel().getEntryEntity("invoiceentry").isEmpty());
        assertTrue(told(view).contains("setEnable [true, [iscurrency]]"));
    }

    @Test
    public void clearingTheInvoiceEntryRemovesInvoiceCloudRowsOrRefreshesGoodsNames() {
        for (boolean autoMap : new boolean[] { true, false }) {
            FormView view = BillExample.open(DAILY, autoMap);
            // The rows are deleted on the model directly and only afterDeleteEntry reaches the
            // plugin; with auto-mapping on, only row 14 is left and its goods name is "-",
            // otherwise all rows stay and the name is empty.
            view.getModel().deleteEntryRows("invoiceentry", new int[] { 0, 1, 2 });
            BillExample.plugin(view).afterDeleteEntry(new AfterDeleteEntryEventArgs(() -> "invoiceentry"));
            assertEquals(autoMap ? "14" : "11,12,13,14", ids(rows(view)));
            assertEquals(autoMap ? "-" : "", rows(view).get(0).get("expensegoodsname"));
        }
    }

    @Test
    public void theCostCompanyDecidesTheInvoiceCloud() {
        FormView view = BillExample.open(TRIP, true);
        InvoiceCommonBillPlugin plugin = BillExample.plugin(view);
        // A company given by pk keeps the invoice cloud on and all four rows, and a null company
        // changes nothing.
        plugin.propertyChanged(new PropertyChangedArgs(() -> "costcompany", new ChangeData(BillExample.company1.getPkValue())));
        assertEquals(true, view.getModel().getValue("isenableinvoice"));
        assertEquals(4, rows(view).size());
        plugin.propertyChanged(new PropertyChangedArgs(() -> "costcompany", new ChangeData(null)));
        assertEquals(4, rows(view).size());

        // company2 is passed as the record itself; it turns the invoice cloud off, cuts the rows
        // to 14 and invoices to 23, hides viewinvoice and adds a tip.
        plugin.propertyChanged(new PropertyChangedArgs(() -> "costcompany", new ChangeData(BillExample.company2)));
        assertEquals(false, view.getModel().getValue("isenableinvoice"));
        assertEquals("14", ids(rows(view)));
        assertEquals("23", ids(view.getModel().getEntryEntity("invoiceentry")));
        assertTrue(told(view).contains("setVisible [false, [viewinvoice]]"));
        assertTrue(told(view).stream().anyMatch(one -> one.startsWith("tip [切换后的费用承担公司未启用发票云")));
    }
}
