/*
 * Drives ErNoAutoMapMobPlugin through a scripted session on a mobile daily reimbursement view
 * whose parent view is built on the same bill object. main taps labels, sends closedCallBack
 * events carrying what a picker or the relate form returns, and switches automapinvoice off and
 * on. After each step, print shows the bill's expense rows, invoices, items, needsuppleinvoice,
 * the relateimportlabelap label text and the messages the model collected in told. Every step
 * works on one view, so each step sees the rows and invoices that earlier steps added.
 */
package examples;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap.ErNoAutoMapMobPlugin;

/**
 * The host's part for the mobile invoice plug-in of bills without auto-mapping: a mobile view
 * with its parent bill view, the taps, and each opened form closed with what a user picks.
 */
public class MobileExample {

    public static void main(String[] args) {
        FormView view = open();
        // The plugin returned here is registered on this view, and every later tap and callback
        // goes to this same instance.
        ErNoAutoMapMobPlugin plugin = view.addPlugin(new ErNoAutoMapMobPlugin());
        System.out.println("tap relatelabelap on an empty bill");
        tap(plugin, "relatelabelap");
        print(view);
        System.out.println("add two expense rows (no ids yet), tap relatelabelap");
        addExpense(view, "120");
        addExpense(view, "80");
        tap(plugin, "relatelabelap");
        print(view);
        System.out.println("tap relateimportlabelap, pick two invoices");
        tap(plugin, "relateimportlabelap");
        // The callback reuses the tapped key as its action id and passes the two invoice maps from
        // pickedInvoices as its return data.
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "relateimportlabelap", pickedInvoices()));
        print(view);
        System.out.println("tap relatelabelap, relate both rows with the first invoice");
        tap(plugin, "relatelabelap");
        // chosen turns row indexes 0 and 1 into ids, so this step needs the two expense rows added
        // above and at least one invoice row from the previous callback.
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", chosen(view, Arrays.asList(0, 1), Collections.singletonList(0))));
        print(view);
        System.out.println("close the relate form with nothing chosen");
        // Null return data is what the plugin gets when the relate form closes with nothing
        // chosen.
        plugin.closedCallBack(new ClosedCallBackEvent(plugin, "er_invoice_relate_expense", null));
        print(view);
        System.out.println("switch automapinvoice off, then on");
        switchAutoMap(plugin, false);
        print(view);
        switchAutoMap(plugin, true);
        print(view);
    }

    /** A daily reimbursement bill on the mobile, opened from its bill view. */
    public static FormView open() {
        DynamicObject bill = new DynamicObject(EntityMetadataCache.getDataEntityType("er_dailyreimbursebill"));
        // automapinvoice starts false, and needsuppleinvoice starts at "1", which print shows next
        // to the label text.
        bill.set("automapinvoice", false);
        bill.set("needsuppleinvoice", "1");
        // The parent bill view gets no controls; only the mobile view below carries the two
        // labels.
        FormView parent = new FormView("er_dailyreimbursebill", new BillModel(bill), null);
        // Only these two labels are registered, so tap works only for "relateimportlabelap" and
        // "relatelabelap".
        return new FormView("er_dailyreimbursebill_mob", new BillModel(bill), parent, new Label("relateimportlabelap"), new Label("relatelabelap"));
    }

    public static void addExpense(FormView view, String amount) {
        DynamicObject row = view.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").addNew();
        // Id 0 leaves each new row without a real id, which is the "no ids yet" case that main
        // prints before its first relate tap.
        row.set("id", 0L);
        row.set("expenseamount", new BigDecimal(amount));
    }

    public static void tap(ErNoAutoMapMobPlugin plugin, String key) {
        // The click event's source is the control registered under key on the plugin's view.
        plugin.click(new EventObject(plugin.getView().getControl(key)));
    }

    public static void switchAutoMap(ErNoAutoMapMobPlugin plugin, boolean on) {
        // The model is updated before propertyChanged is called, so while the plugin handles the
        // event it already reads the new value; the lambda only supplies the property name.
        plugin.getModel().setValue("automapinvoice", on);
        plugin.propertyChanged(new PropertyChangedArgs(() -> "automapinvoice", new ChangeData(on)));
    }

    /** Two invoices as the invoice cloud's picker gives them back, each with its items. */
    public static List<Map<String, Object>> pickedInvoices() {
        // The amounts 120 and 80 equal the two expense rows that main adds before it opens the
        // picker.
        return Arrays.asList(invoice("04400001", "044001", "120", "餐饮"), invoice("04400002", "044002", "80", "交通"));
    }

    /**
     * Each invoice has exactly one item, and that item's excludeamount equals the invoice's
     * totalamount.
     */
    private static Map<String, Object> invoice(String no, String code, String amount, String goodsName) {
        Map<String, Object> item = new HashMap<>();
        item.put("goodsname", goodsName);
        item.put("excludeamount", new BigDecimal(amount));
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("invoiceno", no);
        invoice.put("invoicecode", code);
        invoice.put("totalamount", new BigDecimal(amount));
        invoice.put("items", Collections.singletonList(item));
        return invoice;
    }

    /** What the relate form gives back: the ids of the chosen expense rows and invoices. */
    public static Map<String, List<Long>> chosen(FormView view, List<Integer> expenseRows, List<Integer> invoiceRows) {
        DynamicObject bill = view.getModel().getDataEntity(true);
        Map<String, List<Long>> chosen = new HashMap<>();
        for (String entry : new String[] { "expenseentryentity", "invoiceentry" }) {
            // Only invoiceentry takes invoiceRows; the expense entry takes expenseRows.
            List<Integer> rows = entry.equals("invoiceentry") ? invoiceRows : expenseRows;
            // Each index is looked up in the live entry and its pk value is cast to Long; an index
            // past the entry's size fails in get.
            chosen.put(entry, rows.stream().map(row -> (Long) bill.getDynamicObjectCollection(entry).get(row).getPkValue()).collect(Collectors.toList()));
        }
        return chosen;
    }

    public static void print(FormView view) {
        BillModel model = (BillModel) view.getModel();
        DynamicObject bill = model.getDataEntity();
        System.out.println("  expense rows: " + bill.getDynamicObjectCollection("expenseentryentity"));
        System.out.println("  invoices: " + bill.getDynamicObjectCollection("invoiceentry"));
        System.out.println("  items: " + bill.getDynamicObjectCollection("invoiceitementry"));
        System.out.println("  needsuppleinvoice=" + bill.get("needsuppleinvoice") + ", label: " + ((Label) view.getControl("relateimportlabelap")).getText());
        // told holds the messages the model received, such as tips and enable or visible changes.
        System.out.println("  told: " + model.told);
        // Clearing told here makes each printout show only the messages from the step just before
        // it.
        model.told.clear();
    }
}
