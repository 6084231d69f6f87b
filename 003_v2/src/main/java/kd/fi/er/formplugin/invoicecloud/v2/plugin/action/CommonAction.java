/*
 * Shared steps for removing cloud invoices from a reimbursement form and for repairing the expense
 * rows that referenced them. Implementations supply the entry key and the row-level work:
 * deleting, adjusting and post-processing expense rows, and refreshing goods names. The default
 * methods drive the flow. In deleteInvoiceItemAndAdjustExpense, each affected expense row is
 * either deleted or queued for adjustment. The amounts to subtract are then computed while the
 * invoice item rows still exist, those item rows are removed, and the adjustments are written
 * back. The deletion maps passed in are keyed by invoice head entry id, with each value holding
 * the ids of the expense rows mapped to that head.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

import org.apache.commons.lang3.StringUtils;

public interface CommonAction {

    /**
     * deleteInvoiceRelationMap maps invoice head id to expense row ids. beforeDelRelationEnum
     * gives each expense row's invoice relation before deletion. An expense row missing from that
     * map matches neither branch and is left untouched.
     */
    default void deleteInvoiceItemAndAdjustExpense(final IFormView view, Map<Long, Set<Long>> deleteInvoiceRelationMap, Map<Long, ItemInvoiceRelationEnum> beforeDelRelationEnum) {

        IDataModel model = view.getModel();

        Set<Long> needDeleteItemEntryIds = new HashSet<>();

        Set<Long> needAdjustItemEntryIds = new HashSet<>();
        //计算操作完后的m:n关系
        DynamicObject dataEntity = model.getDataEntity(true);

        // Flattens the map to the distinct expense row ids that touch any deleted invoice, so a
        // row shared by two deleted heads is handled once.
        Set<Long> itemIdSet = deleteInvoiceRelationMap.values().stream()
                .flatMap(set -> set.stream())
                .collect(Collectors.toSet());

        //1:1、N:1 删除明细；1:N、N:N 下面的发票如果全部删除，就删除明细，部分删除则重置金额和对应的发票信息。
        for (Long itemId : itemIdSet) {
            ItemInvoiceRelationEnum relationEnum = beforeDelRelationEnum.get(itemId);
            if(ItemInvoiceRelationEnum.IsOneForOne == relationEnum || ItemInvoiceRelationEnum.IsNForOne == relationEnum){//1:1 N:1 直接删除明细
                needDeleteItemEntryIds.add(itemId);
            } else if (ItemInvoiceRelationEnum.IsOneForN == relationEnum || ItemInvoiceRelationEnum.IsNForN == relationEnum){//1:N N:N
                // For 1:N and N:N rows the remaining mapped invoice heads decide the outcome. If
                // at least one remains, the row is kept and its amounts are adjusted. If none
                // remain, the row is deleted like a 1:1 row.
                List<DynamicObject> invoices = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, itemId);
                if(invoices.size() > 0){
                    needAdjustItemEntryIds.add(itemId);//部分 删除明细要重置
                } else{
                    needDeleteItemEntryIds.add(itemId);//全部
                }
            }
        }

        // Rows fully losing their invoices go first, so the adjustment pass below only sees rows
        // that survive.
        deleteExpenseItem(view, needDeleteItemEntryIds);
        // 重置
        Map<Long, AdjustItemEntryModel> adjustItemEntryModels = adjustItemEntry(view, needAdjustItemEntryIds, deleteInvoiceRelationMap);

        // The adjustment models were built before this call because they sum the invoice item rows
        // of the deleted heads, and those rows are removed here.
        deleteInvoiceItemIndexs(view, deleteInvoiceRelationMap);
        // 重置
        adjustItemEntry(view, adjustItemEntryModels);

        // 计算其他项
        afterDeleteAdjustEntry(view);

    }

    String getEntryKey();

    List<DynamicObject> getExpenseEntryDetails(IFormView view);

    /**
     * Removes invoice head rows that no longer map to any existing expense row. This works from
     * the ids of the current expense entry rows.
     */
    default void deleteMapInvoice(IFormView view) {
        IDataModel model = view.getModel();
                DynamicObject dataEntity = model.getDataEntity(true);
                List<DynamicObject> expenseEntryDOs = getExpenseEntryDetails(view);
                Set<Long> existItemEntryIds = expenseEntryDOs.stream().map(expenseDO -> (Long) expenseDO.getPkValue()).collect(Collectors.toSet());

                //判断是否存在多余发票
                DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
                Set<Long> needDelInvoiceHeadEntryIds = InvoiceUtils.needDeleteInvoiceIndex(dataEntity, existItemEntryIds);
                List<Integer> needDelInvoiceHeadRowIndexs = Lists.newArrayList();
                // Walks backwards so the collected row indexes are in descending order.
                for (int index = invoiceHeadEntryDOs.size() - 1; index >= 0; index--) {
                    DynamicObject invoiceHeadEntryDO = invoiceHeadEntryDOs.get(index);
                    if (needDelInvoiceHeadEntryIds.contains(invoiceHeadEntryDO.getPkValue())) {
                        needDelInvoiceHeadRowIndexs.add(index);
                    }
                }
                if (!needDelInvoiceHeadRowIndexs.isEmpty()) {
                    EntryGrid entryGrid = (EntryGrid) view.getControl("invoiceentry");
                    if (entryGrid != null) {
                        // Row selection is stopped during the deletion, and afterwards no row is
                        // left selected. When the grid control is absent, the rows are deleted
                        // without touching selection.
                        entryGrid.setStopSelectRow(true);
                        model.deleteEntryRows("invoiceentry", needDelInvoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                        entryGrid.setStopSelectRow(false);
                        entryGrid.selectRows(-1);//取消选中行
                    } else {
                        model.deleteEntryRows("invoiceentry", needDelInvoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray());

                    }
                }
    }

    /**
     * For each set of invoice head ids in the map's values, refreshes those invoices' offset and
     * out amounts for the form's bill type.
     */
    default void updateTaxDetails(IFormView view, Map<Long, Set<Long>> deleteExpenseRelationMap) {
		
		Collection<Set<Long>> values = deleteExpenseRelationMap.values();
		for (Set<Long> invoiceHeadIds : values) {
        	BillExpenseInfoFildKeyType billType = ErEntityTypeUtils.getBillType(view.getEntityId());
			InvoiceOffsetUtils.refreshInvoiceOffsetAndOutAmount(view, invoiceHeadIds, billType);
		}
				
	}

    /**
     * Builds one model per expense row to adjust. Its amounts are the share removed with the
     * deleted invoices and are subtracted by the implementation. Its invoice numbers, codes, seat
     * grade and airport fee come from the invoices that remain and replace the row's values. An
     * empty id set returns an empty map.
     */
    default Map<Long, AdjustItemEntryModel> adjustItemEntry(final IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, Set<Long>> deleteInvoiceRelationMap) {
        if (needAdjustItemEntryIds.isEmpty()) return new HashMap<>();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        Map<Long, AdjustItemEntryModel> adjustModelMap = Maps.newHashMapWithExpectedSize(needAdjustItemEntryIds.size());
        // This flag is read from the invoice cloud config for the form's cost company and chooses
        // how tax on the removed items is counted.
        boolean nonOffsetImportTaxAmount = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(model.getValue("costcompany")));
        Set<Long> deleteInvoiceHeadIds = deleteInvoiceRelationMap.keySet();
        for (Long itemId : needAdjustItemEntryIds) {
            List<DynamicObject> allInvoiceInfo = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, itemId);
            List<DynamicObject> allInvoiceItem = InvoiceUtils.getAutoInvoiceItemByItemId(dataEntity, itemId);
            // The remaining heads are those of this row not in the deletion map. The removed item
            // rows are those whose invoiceheadentryid is a deleted head. All other item rows of
            // this row are the remaining items.
            List<DynamicObject> remainingInvoiceInfo = allInvoiceInfo.stream().filter(info -> !deleteInvoiceHeadIds.contains(info.getPkValue())
            ).collect(Collectors.toList());
            List<DynamicObject> invoiceItem = allInvoiceItem.stream().filter(item -> deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());
            List<DynamicObject> remainingInvoiceItem = allInvoiceItem.stream().filter(item -> !deleteInvoiceHeadIds.contains(item.getLong("invoiceheadentryid"))).collect(Collectors.toList());

            // Excluding-tax amount of the removed items, or zero when none match.
            BigDecimal excludeTaxAmount = invoiceItem.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("excludeamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal taxRate = BigDecimal.ZERO;
            String invoiceNo = "";
            String invoiceCode = "";
            BigDecimal taxAmount;
            // With the flag on, all tax on the removed items is counted as tax. The rate is kept
            // only if every remaining item has the same rate; otherwise it stays zero.
            if (nonOffsetImportTaxAmount) {
                taxAmount = invoiceItem.stream().map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                Set<BigDecimal> taxRateSet = remainingInvoiceItem.stream().map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            } else {
                // With the flag off, only the tax of items that count as offset stays tax. The tax
                // of the other items is added to the excluding-tax amount. For example, removed
                // item A (excluding 100, tax 13, offset) and item B (excluding 50, tax 6, not
                // offset) give tax 13, excluding 156 and total 169.
                taxAmount = InvoiceOffsetUtils.getOffsetInvoiceItem(invoiceItem.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                BigDecimal notOffsetTaxAmount = InvoiceOffsetUtils.getNotOffsetInvoiceItem(invoiceItem.stream()).map(invoiceItemDO -> invoiceItemDO.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                excludeTaxAmount = excludeTaxAmount.add(notOffsetTaxAmount);
                // The rate is taken only from offset items among the remaining ones. For example,
                // rates {0.13} give 0.13, while {0.13, 0.06} or an empty set leave zero.
                Set<BigDecimal> taxRateSet = InvoiceOffsetUtils.getOffsetInvoiceItem(remainingInvoiceItem.stream()).map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
                if (taxRateSet.size() == 1) {
                    taxRate = taxRateSet.iterator().next();
                }
            }
            // Numbers and codes of the remaining invoices are joined with commas. No remaining
            // invoices yield an empty string.
            List<String> invoiceNos = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoiceno")).collect(Collectors.toList());
            invoiceNo = StringUtils.join(invoiceNos, ",");
            List<String> invoiceCodes = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getString("invoicecode")).collect(Collectors.toList());
            invoiceCode = StringUtils.join(invoiceCodes, ",");
            Map seatGrade = ReimburseUtils.getSeatGrade(remainingInvoiceInfo);

            BigDecimal airportConstructionFee = remainingInvoiceInfo.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("invoiceairportconstfee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

            AdjustItemEntryModel adjustModel = new AdjustItemEntryModel();
            adjustModel.setEntryId(itemId);
            // The total is tax plus excluding-tax, so the three amounts stay consistent when
            // subtracted from the row.
            adjustModel.setTotalAmount(taxAmount.add(excludeTaxAmount));
            adjustModel.setTaxRate(taxRate);
            adjustModel.setTaxAmount(taxAmount);
            adjustModel.setExcludeTaxAmount(excludeTaxAmount);
            adjustModel.setUnionInvoiceNo(invoiceNo);
            adjustModel.setUnionInvoiceCode(invoiceCode);
            adjustModel.setSeatGrade(seatGrade);
            adjustModel.setAirportConstructionFee(airportConstructionFee);
            adjustModelMap.put(itemId, adjustModel);

        }
        return adjustModelMap;
    }

    void updateGoodsName(IFormView view);


    /**
     * Re-enables the iscurrency field once the form no longer has any invoice-to-expense mapping.
     */
    default void unLockHeadIsCurrency(IFormView view) {
        Map<Long, Set<Long>> mapInfo = InvoiceUtils.autoMapInvoiceMappingInfo(view.getModel().getDataEntity());
        if (mapInfo.isEmpty()) {
            view.setEnable(Boolean.TRUE, new String[]{"iscurrency"});//没有发票映射关系时解锁币种
        }
    }

    void deleteExpenseItem(IFormView view, Set<Long> needDeleteItemEntryIds);

    void adjustItemEntry(final IFormView view, Map<Long, AdjustItemEntryModel> adjustModels);

    void afterDeleteAdjustEntry(final IFormView view);

    /**
     * Deletes every invoice item row whose head id is a key of the map. A Set keeps each index
     * once.
     */
    default void deleteInvoiceItemIndexs(final IFormView view, Map<Long, Set<Long>> deleteInvoiceRelationMap) {
        Set<Integer> delInvoiceItemIndex = new HashSet<>();
        Set<Long> invoiceHeadIds = deleteInvoiceRelationMap.keySet();
        IDataModel model = view.getModel();
        DynamicObjectCollection invoiceItemEntry = model.getEntryEntity("invoiceitementry");
        for (int i = 0; i < invoiceItemEntry.size(); i++) {
            long invoiceHeadId = invoiceItemEntry.get(i).getLong("invoiceheadentryid");
            if (invoiceHeadIds.contains(invoiceHeadId)) {
                delInvoiceItemIndex.add(i);
            }
        }
        if (!delInvoiceItemIndex.isEmpty()) {
            // The deletion runs between beginInit and endInit on the model, and endInit must
            // follow to close that pair.
            model.beginInit();
            model.deleteEntryRows("invoiceitementry", delInvoiceItemIndex.stream().mapToInt(Integer::intValue).toArray());
            model.endInit();
        }
    }

    void autoDeleteInvoiceExpenseItem(IFormView view);

    /**
     * Runs only when the form has an invoiceentry field. A tip is shown whenever any invoice rows
     * exist, but only rows whose invoicefrom is the invoice cloud value are deleted.
     */
    default void autoDeleteInvoice(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty("invoiceentry") != null) {
            DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
            if (invoiceEntry.size() > 0) {
                //如果发票云没有启用，提示删除发票
                view.showTipNotification(ResManager.loadKDString("切换后的费用承担公司未启用发票云，即将清除发票相关信息。", "AbstractImportInvoiceForReimPlugin_0", "fi-er-formplugin", new Object[0]));
            }
            // seq is 1-based, so seq minus one gives the row index. For example, the row with seq
            // 3 is index 2.
            int[] deleteIndexs = invoiceEntry.stream().filter(invoice -> ItemFrom.InvoiceCloud.getValue().equals(invoice.getString("invoicefrom"))).map(invoice -> invoice.getInt("seq") - 1).mapToInt(Integer::intValue).toArray();
            if (deleteIndexs.length > 0) {
                model.deleteEntryRows("invoiceentry", deleteIndexs);
            }
        }
    }

    /**
     * Writes the flag to isenableinvoice if that field exists, else to invoicecloudenable. When
     * neither exists nothing is written.
     */
    default void setInvoiceCloudEnable(IFormView view, boolean isEnable) {
        IDataModel model = view.getModel();
        String key = "";
        if (model.getProperty("isenableinvoice") != null) {
            key = "isenableinvoice";
        } else if (model.getProperty("invoicecloudenable") != null) {
            key = "invoicecloudenable";
        }
        if (StringUtils.isNotEmpty(key)) {
            model.setValue(key, isEnable);
        }
    }


    /**
     * Expense rows created from the invoice cloud are deleted before the invoice head rows, then
     * the view-invoice control is hidden.
     */
    default void processWhenInvoiceIsDisable(final IFormView view) {
        autoDeleteInvoiceExpenseItem(view);
        autoDeleteInvoice(view);
        view.setVisible(Boolean.FALSE, "viewinvoice");
    }

}
