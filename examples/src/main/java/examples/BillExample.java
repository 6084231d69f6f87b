/*
 * Drives InvoiceCommonBillPlugin the way the form host would, without a user interface. main first
 * saves two companies. Then, for a daily and a trip reimbursement bill, it runs six jobs and
 * prints expense rows, invoices, item links, head fields and the model's told list. open builds
 * the same fixed bill each time, so later jobs start from a known state. deleteRows and the direct
 * event calls repeat the order in which the host fires its before and after events. The labels E1
 * to E4 and I1 to I3 in the output are the ids 11 to 14 and 21 to 23 less 10 and 20.
 */
package examples;

import static examples.TripSchemesExample.record;
import static examples.TripSchemesExample.save;

import java.math.BigDecimal;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.InvoiceCommonBillPlugin;

/**
 * The host's part for the invoice plug-in of expense bills: opens a daily and a trip
 * reimbursement bill with the plug-in, fires the events around what a user does and prints the
 * bill before and after each job.
 */
public class BillExample {

    /**
     * Filled by setUpCompanies and used by open and the sixth job, so setUpCompanies must run
     * before open.
     */
    public static DynamicObject company1;
    public static DynamicObject company2;

    public static void main(String[] args) {
        setUpCompanies();
        for (String entityId : new String[] { "er_dailyreimbursebill", "er_tripreimbursebill" }) {
            System.out.println("=== " + entityId);
            FormView view = open(entityId, true);
            InvoiceCommonBillPlugin plugin = plugin(view);
            // Trip bills use trip2advtoolbar and daily bills advcontoolbarap3, the same keys open
            // gives their toolbars.
            Toolbar expenseToolbar = (Toolbar) view.getControl(entityId.equals("er_tripreimbursebill") ? "trip2advtoolbar" : "advcontoolbarap3");
            // Expense entry key of the bill type, which is also the key of its EntryGrid, so later
            // selections and deletions address that entry.
            String entryKey = ErEntityTypeUtils.getBillType(entityId).getExpenseEntityKey();
            System.out.println("1. toolbar guards");
            // Each of these lines prints true when the plug-in cancelled the click.
            System.out.println("  expenseimportinvoice cancelled: " + beforeItemClick(plugin, expenseToolbar, "expenseimportinvoice"));
            // No row is selected yet at this point.
            System.out.println("  split, no row selected, cancelled: " + beforeItemClick(plugin, expenseToolbar, "split"));
            ((EntryGrid) view.getControl(entryKey)).selectRows(0);
            // Only row 0, E1, is selected now.
            System.out.println("  split, one row selected, cancelled: " + beforeItemClick(plugin, expenseToolbar, "split"));
            ((EntryGrid) view.getControl(entryKey)).selectRows(0, 1);
            // Rows 0 and 1 both have an empty splitline, so they were not split from one row.
            System.out.println("  merge, rows not split from one row, cancelled: " + beforeItemClick(plugin, expenseToolbar, "merge"));
            if (view.getControl("importinvoiceallforone") != null) {
                BeforeClickEvent importAll = new BeforeClickEvent(view.getControl("importinvoiceallforone"));
                // This control is fired through beforeClick, not beforeItemClick, because it is a
                // standalone control rather than a toolbar item.
                plugin.beforeClick(importAll);
                System.out.println("  importinvoiceallforone cancelled: " + importAll.isCancel());
            }
            print(view);

            System.out.println("2. changeinvoice");
            Toolbar invoiceToolbar = (Toolbar) view.getControl("advcontoolbarap22");
            invoiceToolbar.itemClick("changeinvoice", "");
            System.out.println("  advcontoolbarap22 items clicked: " + invoiceToolbar.getClicked());

            // Runs on the view left by the first two jobs; it is not reopened.
            System.out.println("3. delete invoices I1 (1:N with E1) and I3 (N:1 with E2, E3)");
            print(view);
            // Indexes 0 and 2 are I1 and I3, in the order open adds the invoices.
            deleteRows(plugin, "invoiceentry", 0, 2);
            print(view);

            System.out.println("4. delete expense rows E1 and E2");
            // A fresh view, so the deletions of the third job do not carry over.
            view = open(entityId, true);
            plugin = plugin(view);
            // Rows 0 and 1 are E1 and E2, and E2 shares I3 with E3.
            deleteRows(plugin, entryKey, 0, 1);
            print(view);

            System.out.println("5. clear the invoice entry, auto-mapped and not");
            // Runs once with automapinvoice on and once with it off, each time on a new view.
            for (boolean autoMap : new boolean[] { true, false }) {
                view = open(entityId, autoMap);
                plugin = plugin(view);
                // All three invoice rows are removed through the model, then only afterDeleteEntry
                // is fired, with no beforeDeleteRow first.
                view.getModel().deleteEntryRows("invoiceentry", new int[] { 0, 1, 2 });
                plugin.afterDeleteEntry(new AfterDeleteEntryEventArgs(() -> "invoiceentry"));
                print(view);
            }

            System.out.println("6. change the cost company to one without invoice cloud");
            view = open(entityId, true);
            plugin = plugin(view);
            view.getModel().setValue("costcompany", company2);
            // The value is set before the event is fired, so the plug-in reads the new company;
            // company2's config has enable false.
            plugin.propertyChanged(new PropertyChangedArgs(() -> "costcompany", new ChangeData(company2)));
            print(view);
        }
    }

    public static void setUpCompanies() {
        // Clears the store so each run starts with only the records saved here.
        ORM.STORE.clear();
        company1 = save(record("bos_org", "number", "C1"));
        company2 = save(record("bos_org", "number", "C2"));
        // C1 has the invoice cloud enabled and nonoffsetimporttaxamount off; C2 has it disabled.
        save(record("er_invoicecloudconfig", "company", company1, "enable", true, "nonoffsetimporttaxamount", false));
        save(record("er_invoicecloudconfig", "company", company2, "enable", false));
    }

    public static InvoiceCommonBillPlugin plugin(FormView view) {
        // Attaches the plug-in to the view, so getModel and getView inside the plug-in reach this
        // bill.
        return view.addPlugin(new InvoiceCommonBillPlugin());
    }

    public static boolean beforeItemClick(InvoiceCommonBillPlugin plugin, Control toolbar, String itemKey) {
        BeforeItemClickEvent evt = new BeforeItemClickEvent(toolbar, itemKey);
        plugin.beforeItemClick(evt);
        return evt.isCancel();
    }

    /** A user deletes rows: the plug-in is asked first, then the rows go and it is told. */
    public static void deleteRows(InvoiceCommonBillPlugin plugin, String entry, int... rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(() -> entry, rows);
        plugin.beforeDeleteRow(before);
        // Rows are removed only when beforeDeleteRow did not cancel. afterDeleteRow then gets the
        // indexes the rows had before they were deleted.
        if (!before.isCancel()) {
            plugin.getModel().deleteEntryRows(entry, rows);
            plugin.afterDeleteRow(new AfterDeleteRowEventArgs(() -> entry, rows));
        }
    }

    /**
     * A bill of company C1: E1 (500/30/470) on invoices I1 (109/6/103 in two items) and I2
     * (391/24/367); E2 (106/6/100) and E3 (53/3/50, not offset) on I3; E4 (80) typed by hand.
     */
    public static FormView open(String entityId, boolean autoMap) {
        BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(entityId);
        // A trip bill keeps its expense rows under a trip row, so one trip row with id 1 is added,
        // and index 0 below reads its rows.
        boolean trip = type == BillExpenseInfoFildKeyType.TripReimburse;
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
        bill.set("costcompany", company1);
        bill.set("automapinvoice", autoMap);
        // isenableinvoice true is the value canImportInvoice reads on bills that have this
        // property.
        bill.set("isenableinvoice", true);
        bill.set("iscurrency", "CNY");
        // sumoffsetamount starts at zero, so print shows a number before the plug-in recomputes
        // it.
        bill.set("sumoffsetamount", BigDecimal.ZERO);
        if (trip) {
            bill.getDynamicObjectCollection("tripentry").addNew().set("id", 1L);
        }
        // This is the bill's own collection, so the rows added here belong to the bill.
        DynamicObjectCollection rows = type.getExpenseEntryEntities(bill, 0);
        // Arguments are id, itemfrom, amount, tax, amount without tax and offset. E1 gives 470 +
        // 30 = 500.
        expense(rows, type, 11L, "1", "500", "30", "470", true);
        expense(rows, type, 12L, "1", "106", "6", "100", true);
        expense(rows, type, 13L, "1", "53", "3", "50", false);
        // E4 has an empty itemfrom and no item rows point to it.
        expense(rows, type, 14L, "", "80", "0", "80", false);
        DynamicObjectCollection invoices = bill.getDynamicObjectCollection("invoiceentry");
        // Arguments are id, number, code, invoicefrom, seat grade and checkresult; I3 has an empty
        // invoicefrom and seat grade.
        invoice(invoices, 21L, "N1", "C1", "1", "一等座", "1");
        invoice(invoices, 22L, "N2", "C2", "1", "二等座", "0");
        invoice(invoices, 23L, "N3", "C3", "", "", "1");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("invoiceitementry");
        // Arguments are invoice, expense row, goods name, amount without tax, tax, rate and
        // deductible. I1's two items total 100 + 6 + 0 + 3 = 109, and its second item is not
        // deductible.
        item(items, 21L, 11L, "餐饮", "100", "6", "0.06", true);
        item(items, 21L, 11L, "服务费", "0", "3", "0.03", false);
        item(items, 22L, 11L, "住宿", "367", "24", "0.06", true);
        // I3 is split over two rows by its items: 100 + 6 = 106 to E2 and 50 + 3 = 53 to E3,
        // matching those rows' amounts.
        item(items, 23L, 12L, "交通", "100", "6", "0.06", true);
        item(items, 23L, 13L, "交通", "50", "3", "0.06", true);
        // Registers each control under its key: the two toolbars, the import-all control, and a
        // grid for the expense entry and for invoiceentry. getControl and selectRows later look
        // these up.
        return new FormView(entityId, new BillModel(bill), null, new Toolbar(trip ? "trip2advtoolbar" : "advcontoolbarap3"),
                new Toolbar("advcontoolbarap22"), new Control("importinvoiceallforone"), new EntryGrid(type.getExpenseEntityKey()),
                new EntryGrid("invoiceentry"));
    }

    private static void expense(DynamicObjectCollection rows, BillExpenseInfoFildKeyType type, Long id, String itemFrom, String amount,
            String tax, String noTax, boolean offset) {
        DynamicObject row = rows.addNew();
        row.set("id", id);
        row.set("itemfrom", itemFrom);
        // The amount keys differ between bill types, so they come from the type; the other fields
        // share their keys.
        row.set(type.getAmountKey(), new BigDecimal(amount));
        row.set("taxamount", new BigDecimal(tax));
        row.set(type.getNoTaxAmountKey(), new BigDecimal(noTax));
        // Deductible tax starts equal to the row's tax.
        row.set("deductibletax", new BigDecimal(tax));
        row.set("taxrate", BigDecimal.ZERO);
        row.set("airportconstructionfee", BigDecimal.ZERO);
        row.set("offset", offset);
        row.set(type.getSpecialKey(), false);
        // Each row gets its own expense item record with offset and isoffset on.
        row.set("expenseitem", record("er_expenseitemedit", "offset", true, "isoffset", true));
        row.set("invoiceno_entry", "");
        row.set("invoicelink", "");
        row.set("splitline", "");
        // Trip rows carry seatgrade and other rows expensegoodsname; print shows whichever of
        // these the row has.
        if (type == BillExpenseInfoFildKeyType.TripReimburse) {
            row.set("seatgrade", "");
        } else {
            row.set("expensegoodsname", "-");
        }
    }

    private static void invoice(DynamicObjectCollection invoices, Long id, String no, String code, String from, String seatGrade, String checkResult) {
        DynamicObject invoice = invoices.addNew();
        invoice.set("id", id);
        invoice.set("invoiceno", no);
        invoice.set("invoicecode", code);
        invoice.set("invoicetype", "4");
        invoice.set("invoicefrom", from);
        // Every invoice gets an airport construction fee of ten and invoice type "4".
        invoice.set("invoiceairportconstfee", BigDecimal.TEN);
        invoice.set("seatgrade", seatGrade);
        invoice.set("checkresult", checkResult);
    }

    private static void item(DynamicObjectCollection items, Long invoiceId, Long rowId, String goodsName, String exclude, String tax, String rate,
            boolean deductible) {
        DynamicObject item = items.addNew();
        item.set("invoiceheadentryid", invoiceId);
        item.set("itementryid", rowId);
        item.set("goodsname", goodsName);
        item.set("excludeamount", new BigDecimal(exclude));
        item.set("invoiceitemtaxamout", new BigDecimal(tax));
        item.set("invoiceitemtaxrate", new BigDecimal(rate));
        item.set("deductible", deductible);
    }

    public static void print(FormView view) {
        BillModel model = (BillModel) view.getModel();
        DynamicObject bill = model.getDataEntity();
        BillExpenseInfoFildKeyType type = ErEntityTypeUtils.getBillType(view.getEntityId());
        // Each expense row prints as amount/tax/amount without tax, followed by its invoice text,
        // rate and seat or goods.
        System.out.println("  expense rows: " + type.getExpenseEntryEntities(bill, 0).stream().map(row -> String.format("E%s %s/%s/%s no=%s code=%s rate=%s %s",
                row.getLong("id") - 10, row.get(type.getAmountKey()), row.get("taxamount"), row.get(type.getNoTaxAmountKey()), row.get("invoiceno_entry"),
                row.get("invoicelink"), row.get("taxrate"), row.containsProperty("seatgrade") ? "seat=" + row.get("seatgrade") : "goods=" + row.get("expensegoodsname")))
                .collect(Collectors.joining("; ")));
        // open sets neither of these invoice fields, so any value shown came from the plug-in.
        System.out.println("  invoices: " + bill.getDynamicObjectCollection("invoiceentry").stream().map(invoice -> String.format("I%s offset=%s out=%s",
                invoice.getLong("id") - 20, invoice.get("invoiceoffsetamount"), invoice.get("invoiceoutamount"))).collect(Collectors.joining("; ")));
        System.out.println("  items of: " + bill.getDynamicObjectCollection("invoiceitementry").stream().map(item -> "I" + (item.getLong("invoiceheadentryid") - 20))
                .collect(Collectors.joining(",")));
        System.out.println("  head: sumoffsetamount=" + bill.get("sumoffsetamount") + " invoicevalidatesummary=" + bill.get("invoicevalidatesummary")
                + " isenableinvoice=" + bill.get("isenableinvoice"));
        // told is printed and then cleared, so each print shows only what was recorded since the
        // previous one.
        System.out.println("  told: " + model.told);
        model.told.clear();
    }
}
