/*
 * Carries out the invoice-cloud actions for daily and public reimbursement bills, working on the
 * expenseentryentity entry. It subtracts the amounts of removed invoices from each adjusted
 * expense row and refreshes the row's tax rate, invoice codes, offset flag and special-invoice
 * flag. It also copies goods names from the invoice items onto expense rows and deletes rows by id
 * or by origin. There is no extra work after the shared deletion flow.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

import org.apache.commons.lang3.StringUtils;

public class DailyReimburseAction implements CommonAction {

    @Override
    public String getEntryKey() {
        return "expenseentryentity";
    }

    @Override
    public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
        return view.getModel().getEntryEntity(getEntryKey());
    }

    /**
     * 更新费用明细上的商品名称
     */
    @Override
    public void updateGoodsName(IFormView view) {
        IDataModel model = view.getModel();
        // Returns early when the form has no expensegoodsname field.
        if (model.getProperty("expensegoodsname") == null) return;

        DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");

        //修改每个费用明细上叫 商品名称 的字段
        Set<Long> existInvoiceIds = invoiceEntryDOs.stream().map(entry -> (Long) entry.getPkValue()).filter(id -> !Objects.equals(id, 0L)).collect(Collectors.toSet());
        // Maps each expense row id to the first non-blank goods name among item rows whose head
        // still exists. Later duplicates for the same row are ignored by the merge function.
        Map<Long, String> expenseEntryIdToGoodName = invoiceItemDOs.stream().filter(entry -> existInvoiceIds.contains(entry.getLong("invoiceheadentryid"))
                && !Objects.equals(entry.getLong("itementryid"), 0L) &&
                StringUtils.isNotBlank(entry.getString("goodsname"))).collect(Collectors.toMap(entry -> entry.getLong("itementryid"), entry -> entry.getString("goodsname"), (v1, v2) -> v1));

        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject dynamicObject = expenseEntryDOs.get(i);
            Long expenseEntryId;
            // A row marked invoicefromparent looks up the goods name by the id in its splitline
            // field, which must parse as a long. Any other row uses its own primary key.
            if (dynamicObject.getBoolean("invoicefromparent")) {
                expenseEntryId = Long.valueOf(dynamicObject.getString("splitline"));
            } else {
                expenseEntryId = (Long) dynamicObject.getPkValue();
            }
            String goodName = expenseEntryIdToGoodName.get(expenseEntryId);
            // A row with no matching goods name is set to an empty string, so stale names are
            // cleared.
            model.setValue("expensegoodsname", StringUtils.defaultIfBlank(goodName, StringUtils.EMPTY), i);
        }
    }

    @Override
    public void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds) {
        // An empty id set returns before the entry is read.
        if (needDeleteItemEntryIds.isEmpty()) return;
        IDataModel model = view.getModel();
        DynamicObjectCollection entry = model.getEntryEntity(getEntryKey());
        List<Integer> deleteIndexList = new ArrayList<>();
        for (int entryIndex = 0; entryIndex < entry.size(); entryIndex++) {
            DynamicObject dynamicObject = entry.get(entryIndex);
            // Null rows are skipped. Indexes are collected in ascending order for the deletion
            // call.
            if (dynamicObject == null) continue;
            if (needDeleteItemEntryIds.contains(dynamicObject.getPkValue())) {
                deleteIndexList.add(entryIndex);
            }
        }
        if (deleteIndexList.isEmpty()) return;
        int[] deleteIndex = deleteIndexList.stream()
                .mapToInt(Integer::intValue)
                .toArray();
        model.deleteEntryRows(getEntryKey(), deleteIndex);
    }

    @Override
    public void adjustItemEntry(final IFormView view, Map<Long, AdjustItemEntryModel> adjustModels) {

        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());
        // 加载专用发票类型
        Set<String> specialInvoiceTypes = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();
        for (int index = 0; index < entryEntity.size(); index++) {
            DynamicObject dynamicObject = entryEntity.get(index);
            Object pkValue = dynamicObject.getPkValue();
            // Only rows with a model are changed. The model amounts are subtracted from the row's
            // current values.
            if (adjustModels.containsKey(pkValue)) {
                AdjustItemEntryModel adjustModel = adjustModels.get(pkValue);
                BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                BigDecimal oldExcludeAmount = (BigDecimal) model.getValue("orientryamount", index);
                BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());// 总金额
                BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount()); //税额
                BigDecimal newExcludeAmount = oldExcludeAmount.subtract(adjustModel.getExcludeTaxAmount());

                model.setValue("expenseamount", newTotalAmount, index);
                // The airport construction fee is replaced with the total of the remaining
                // invoices, not subtracted.
                model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index);
                //这里税率字段存的是百分数
                if (adjustModel.getTaxRate() != null) {
                    // The model holds a fraction and the field holds a percentage, so 0.13 becomes
                    // 13.
                    model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()), index);
                } else {
                    model.setValue("taxrate", BigDecimal.ZERO, index);
                }

                // If removing the tax would make it negative, tax is set to zero and the whole new
                // total goes to the excluding-tax amount. For example, an old tax of 10 minus 13
                // gives -3, so tax becomes 0 and orientryamount equals the new total.
                if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("taxamount", BigDecimal.ZERO, index);
                    model.setValue("orientryamount", newTotalAmount, index);
                } else {
                    model.setValue("taxamount", newTaxAmount, index);
                    model.setValue("orientryamount", newExcludeAmount, index);

                }

                // The comma-joined codes and numbers of the remaining invoices pass through the
                // InvoiceUtils limiting helpers before being written.
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()), index);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()), index);

                // 重新核算发票抵扣
                boolean offset = false;
                // The offset flag is true only when the row has an expense item, that item's
                // offset flag is on, and the invoices mapped to the row allow offset.
                DynamicObject expenseitem = dynamicObject.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(dataEntity, ErCommonUtils.getPk(pkValue), view);
                    offset = invoiceOffset && expenseitem.getBoolean("offset");
                }
                model.setValue("offset", offset, index);

                // 判断费用明细行映射的发票是否都为专用发票类型
                List<DynamicObject> invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, (Long) pkValue);
                // allMatch is true on an empty stream, so a row with no remaining invoices is
                // marked special.
                boolean isSpecialType = invoiceEntry.stream().allMatch(invoice -> specialInvoiceTypes.contains(invoice.getString("invoicetype")));
                model.setValue("is_special_invoice", isSpecialType, index);
            }
        }

    }

    /**
     * Does nothing for this bill type, so the shared deletion flow ends after the row adjustments.
     */
    @Override
    public void afterDeleteAdjustEntry(IFormView view) {
    }

    @Override
    public void autoDeleteInvoiceExpenseItem(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(getEntryKey());
        // Selects rows whose itemfrom is the invoice cloud value and turns their 1-based seq into
        // row indexes.
        int[] deleteIndex = entryEntity.stream()
                .filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
                .map(item -> ((Integer) item.get("seq")) - 1)
                .mapToInt(Integer::intValue)
                .toArray();
        if (deleteIndex.length > 0) {
            model.deleteEntryRows(getEntryKey(), deleteIndex);
        }

    }

}
