/*
 * Each public method computes one condition from the view's model or grid selection and passes it
 * to check. check shows a localized tip when the condition fails and returns it unchanged, so a
 * caller can cancel an action by returning the result. Split and merge read the rows selected in
 * the grid named by the entry key; the two delete checks take row indexes from the caller. Rows
 * are tied to the row they were split from through splitline, which is compared with that row's id
 * as text and is empty on rows that were never split.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.ActionFactory;

/**
 * Checks before expense rows are imported into, split, merged or deleted, and before invoices are
 * deleted. Each check shows a tip when it refuses.
 */
public class MergeExpenseUtil {

    public static boolean canImportInvoice(IFormView view, String entryKey) {
        // A bill with an isenableinvoice property reads it; others fall back to
        // invoicecloudenable. Only Boolean.TRUE passes, so null counts as disabled.
        Object enabled = view.getModel().getProperty("isenableinvoice") != null ? view.getModel().getValue("isenableinvoice")
                : view.getModel().getValue("invoicecloudenable");
        return check(view, Boolean.TRUE.equals(enabled), "费用承担公司未启用发票云，不能导入发票。", "MergeExpenseUtil_0");
    }

    public static boolean canSplit(IFormView view, String entryKey) {
        // Exactly one selected row is required; a form without that grid gives no selection, so
        // split is refused.
        return check(view, selectRows(view, entryKey).length == 1, "请选择一行费用明细进行拆分。", "MergeExpenseUtil_1");
    }

    public static boolean canMerge(IFormView view, String entryKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int[] selected = selectRows(view, entryKey);
        Set<String> splitLines = Arrays.stream(selected).mapToObj(i -> rows.get(i).getString("splitline")).collect(Collectors.toSet());
        // For example, splitline values "11","11" pass. "11","12" give two values and fail. Two
        // never-split rows give only "" and fail, as does a single selected row.
        return check(view, selected.length >= 2 && splitLines.size() == 1 && !splitLines.contains(""),
                "请选择两行及以上由同一行拆分的费用明细进行合并。", "MergeExpenseUtil_2");
    }

    /** Refuses a row that other rows were split from while they remain. */
    public static boolean canDeleteExpense(IFormView view, String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        Set<Integer> deleted = Arrays.stream(rowIndexs).boxed().collect(Collectors.toSet());
        // Collects the splitline of every row that would remain, so deleting a source row together
        // with all of its split rows passes.
        Set<String> remainingSplitLines = IntStream.range(0, rows.size()).filter(i -> !deleted.contains(i))
                .mapToObj(i -> rows.get(i).getString("splitline")).collect(Collectors.toSet());
        // A deleted row whose id still appears as a remaining row's splitline has split rows left
        // behind, so the deletion is refused.
        boolean splitFrom = deleted.stream().anyMatch(i -> remainingSplitLines.contains(String.valueOf(rows.get(i).getPkValue())));
        return check(view, !splitFrom, "该费用明细已拆分，请先删除拆分出的费用明细。", "MergeExpenseUtil_3");
    }

    /** Refuses an invoice mapped to a row, under any trip row, whose split rows take their invoices from it. */
    public static boolean canDeleteInvoice(IFormView view, String entryKey, int[] rowIndexs) {
        DynamicObjectCollection invoices = view.getModel().getEntryEntity("invoiceentry");
        // When getExpenseEntryDetails gives null, the rows of entryKey are read instead.
        List<DynamicObject> details = ActionFactory.getCommonAction(view).getExpenseEntryDetails(view);
        // Only split rows flagged invoicefromparent count; their splitline names the source row
        // whose invoices they use.
        Set<String> splitParents = (details != null ? details : view.getModel().getEntryEntity(entryKey)).stream().filter(row -> row.getBoolean("invoicefromparent"))
                .map(row -> row.getString("splitline")).collect(Collectors.toSet());
        // Row indexes are turned into the keys of the invoices about to be deleted.
        Set<Long> invoiceIds = Arrays.stream(rowIndexs).mapToObj(i -> (Long) invoices.get(i).getPkValue()).collect(Collectors.toSet());
        // Deletion is refused when any expense row mapped to these invoices is such a source row.
        boolean shared = InvoiceUtils.getAutoItemIdByInvoiceHeadIds(view.getModel(), invoiceIds, entryKey).stream()
                .anyMatch(rowId -> splitParents.contains(String.valueOf(rowId)));
        return check(view, !shared, "发票已关联拆分的费用明细，不能删除。", "MergeExpenseUtil_4");
    }

    private static int[] selectRows(IFormView view, String entryKey) {
        EntryGrid grid = (EntryGrid) view.getControl(entryKey);
        return grid == null ? new int[0] : grid.getSelectRows();
    }

    private static boolean check(IFormView view, boolean passed, String tip, String tipKey) {
        if (!passed) {
            view.showTipNotification(ResManager.loadKDString(tip, tipKey, "fi-er-formplugin"));
        }
        return passed;
    }
}
