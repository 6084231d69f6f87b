/*
 * Coordinates a bill's expense entry with its invoice entry across toolbar clicks, row deletion
 * and a change of the cost-bearing company. Before-click handlers cancel import, split, merge and
 * row deletion whenever MergeExpenseUtil refuses the action. Deletion runs in two phases.
 * beforeDeleteRow takes a snapshot of the invoice and expense links into the instance maps while
 * the rows still exist. afterDeleteRow passes those maps to the common action from ActionFactory
 * and then clears them. The expense entry key comes from the bill type of the view's entity id.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.action.ActionFactory;
import kd.fi.er.formplugin.invoicecloud.v2.util.MergeExpenseUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The three relation maps are instance state that carries the snapshot from beforeDeleteRow to
 * afterDeleteRow for the same deletion.
 */
public class InvoiceCommonBillPlugin extends AbstractBillPlugIn {

    /**
     * 费用明细删除后需要处理发票与费用明细之间的关联
     * Map<Long(费用id)，Set<Long>(关联的发票id集合)>
     */
    protected Map<Long, Set<Long>> deleteExpenseRelationMap = new HashMap<>();
    /**
     * 发票删除后需要处理发票与费用明细之间的关联
     * Map<Long(发票id)，Set<Long>(关联的费用id集合)>
     */
    protected Map<Long, Set<Long>> deleteInvoiceRelationMap = new HashMap<>();
    /**
     * 删除发票前关联费用关系及关联枚举
     * Map<Long(费用ID),ItemInvoiceRelationEnum(费用和发票的关联枚举)>
     */
    protected Map<Long, ItemInvoiceRelationEnum> beforeDelRelationEnum = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // getControl returns null on a form that lacks the control, so each listener is registered
        // only where its control exists.
        if (getView().getControl("trip2advtoolbar") != null) {
            super.addItemClickListeners("trip2advtoolbar");
        }
        if (getView().getControl("advcontoolbarap3") != null) {
            super.addItemClickListeners("advcontoolbarap3");
        }
        if (getView().getControl("importinvoiceallforone") != null) {
            super.addClickListeners("importinvoiceallforone");
        }
        if (getView().getControl("advcontoolbarap22") != null) {
            super.addItemClickListeners("advcontoolbarap22");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        // Resolves to an empty string when the entity has no bill type. That value is still passed
        // on to the MergeExpenseUtil checks.
        String entryKey = getEntryKey();
        switch (itemKey) {
            case "expenseimportinvoice":
            case "redexpenseimportinvoice": //导入发票
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(getView(), entryKey);
                // The event is cancelled exactly when the utility denies the action.
                evt.setCancel(!canImportInvoice);
                break;
            case "split": //拆分按钮
                boolean canSplit = MergeExpenseUtil.canSplit(getView(), entryKey);
                evt.setCancel(!canSplit);
                break;
            case "merge": //合并
                boolean canMerge = MergeExpenseUtil.canMerge(getView(), entryKey);
                evt.setCancel(!canMerge);
                break;
            default:
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();

        String entryKey = getEntryKey();
        switch (itemKey) {
            case "importinvoiceallforone":
                // The standalone import button goes through the same permission check as the
                // toolbar import items.
                boolean canImportInvoice = MergeExpenseUtil.canImportInvoice(getView(), entryKey);
                evt.setCancel(!canImportInvoice);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        switch (itemkey) {
            case "changeinvoice": // 发票信息 - 变更发票
                // The change-invoice item is forwarded as a click on the supplementinvoice item,
                // so that item's handler does the work. Nothing happens if the toolbar is absent.
                Toolbar toolbar = (Toolbar) getView().getControl("advcontoolbarap22");
                if (toolbar != null) {
                    toolbar.itemClick("supplementinvoice", "");
                }
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();

        String entryKey = getEntryKey();
        int[] rowIndexs = e.getRowIndexs();

        // With an empty entry key no entry name matches, so expense rows fall through to the
        // invoice check or to nothing.
        if (entryName.equals(entryKey)) { // 差旅费用明细/报销单费用明细
            boolean canDeleteExpense = MergeExpenseUtil.canDeleteExpense(getView(), entryKey, rowIndexs);
            e.setCancel(!canDeleteExpense);
            // The snapshot is taken only when the deletion will go ahead, which keeps the maps
            // empty after a cancelled delete.
            if (canDeleteExpense) saveDeleteExpenseIds(entryKey, rowIndexs); //保留删除费用ID
        } else if (entryName.equals("invoiceentry")) { // 发票明细
            boolean canDeleteInvoice = MergeExpenseUtil.canDeleteInvoice(getView(), entryKey, rowIndexs);
            //在线程缓存中记录是否允许删除发票
            ThreadCache.put("canDeleteInvoice", canDeleteInvoice);
            e.setCancel(!canDeleteInvoice);

            // This snapshot must be taken before the rows are removed, and only when they are.
            // Afterwards the invoice-to-expense relations can no longer be read from them.
            if (canDeleteInvoice) saveDeleteInvoiceIds(entryName, rowIndexs); //保留删除的发票ID
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        String name = e.getEntryProp().getName();

        // Defaults to false on forms without an automapinvoice field.
        boolean autoMapInvoice = false;
        if (this.getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
        }

        if (StringUtils.equals(name, "invoiceentry")) { // 发票明细
            InvoiceUtils.invoiceDeletePageRule(getView(), InvoiceUtils.isDeleting(getView()));
            // The maps are cleared after every deletion, used or not, so the next deletion starts
            // from an empty snapshot.
            if (autoMapInvoice && !deleteInvoiceRelationMap.isEmpty()) { // 自动关联发票 - 删除一行后，需要处理关联的费用明细行
                // Example: deleting invoice 11, which was linked to expense 5, gives the map {11:
                // {5}} and beforeDelRelationEnum {5: the relation before deletion}. With these the
                // action can adjust expense 5.
                ActionFactory.getCommonAction(getView()).deleteInvoiceItemAndAdjustExpense(getView(), deleteInvoiceRelationMap, beforeDelRelationEnum);
                ActionFactory.getCommonAction(getView()).updateGoodsName(getView());
            }
            deleteInvoiceRelationMap.clear();
            beforeDelRelationEnum.clear();
            // These refreshes run after every invoice row deletion, whether or not automatic
            // mapping is on.
            InvoiceProcessUtil.updateInvoiceValidateSummary(getView());
            OffsetUtils.setHeadSumOffsetAmount(this.getModel()); // 最后重新赋值表头金额
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), "automapinvoice");
        }
        // All four conditions must hold. Because saveDeleteExpenseIds fills
        // deleteExpenseRelationMap only on reimbursement bills with automatic mapping on, this
        // branch does nothing on other bills. The map is cleared only inside this branch.
        if ((StringUtils.equals(name, "expenseentryentity")||StringUtils.equals(name, "entryentity"))
            && autoMapInvoice && CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("invoiceentry")) && !deleteExpenseRelationMap.isEmpty()) {
            // 费用明细 - 删除一行后，需要处理关联的发票明细行
            ActionFactory.getCommonAction(getView()).deleteMapInvoice(getView());
            // The tax details are updated from the snapshot of which invoices each deleted expense
            // was linked to.
            ActionFactory.getCommonAction(getView()).updateTaxDetails(getView(), deleteExpenseRelationMap);
            ActionFactory.getCommonAction(getView()).unLockHeadIsCurrency(getView());
            deleteExpenseRelationMap.clear();
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();

        boolean autoMapInvoice = false;
        if (this.getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
        }

        // The match here ignores letter case, unlike the exact match used in afterDeleteRow.
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            if (autoMapInvoice) {
                // With automatic mapping on, the dependent expense items are handled by the
                // action. Otherwise only the goods name is refreshed.
                ActionFactory.getCommonAction(getView()).autoDeleteInvoiceExpenseItem(getView());
            } else {
                ActionFactory.getCommonAction(getView()).updateGoodsName(getView());
            }
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), "automapinvoice");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        String name = property.getName();
        // Only the first change in the set is used.
        Object newValue = changeSet[0].getNewValue();

        BillExpenseInfoFildKeyType billType = getBillType();
        // On entities without a bill type no property is handled.
        if (billType == null) return;

        if (StringUtils.equals(name, billType.getCostCompanyKey())) { //费用承担公司
            // Stays 0L when the new value is neither a DynamicObject nor a Long. For example, a
            // String value still reaches isEnabled, but with company id 0.
            Long costCompanyId = 0L;
            if (newValue instanceof DynamicObject) {
                DynamicObject newCostCompanyDO = (DynamicObject) newValue;
                costCompanyId = (Long) newCostCompanyDO.getPkValue();
            } else if (newValue instanceof Long) {
                costCompanyId = (Long) newValue;
            }
            // Clearing the company, which gives a null value, leaves the invoice cloud setting
            // unchanged.
            if (newValue != null) {
                boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
                ActionFactory.getCommonAction(getView()).setInvoiceCloudEnable(getView(), invoiceIsEnabled);
                // Turning invoice cloud off also runs the extra handling for a disabled invoice
                // cloud. Turning it on only updates the enabled flag.
                if (!invoiceIsEnabled) {
                    ActionFactory.getCommonAction(getView()).processWhenInvoiceIsDisable(getView());
                }
            }
        }
    }

    private String getEntryKey() {
        BillExpenseInfoFildKeyType billType = getBillType();
        if (billType == null) return "";
        return billType.getExpenseEntityKey();
    }

    private BillExpenseInfoFildKeyType getBillType() {
        return ErEntityTypeUtils.getBillType(this.getView().getEntityId());
    }

    private boolean isReimBill() {
        return ErEntityTypeUtils.isReimBill(this.getView().getEntityId());
    }


    private void saveDeleteExpenseIds(String entryKey, int[] rowIndexs) {
        // Bills that are not reimbursement bills take no expense snapshot, so their
        // expense-deletion branch in afterDeleteRow never runs.
        if (!isReimBill()) { // 只有是报销单的时候才收集数据
            return;
        }
        boolean autoMapInvoice = false;
        if (this.getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
        }
        if(autoMapInvoice){//自动关联时，保存快照，以便后续处理；不开启，不需要处理数据。
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
            // There are no rows to read, so nothing is recorded.
            if(entryEntity.isEmpty())return;
            // 只收集来源为发票云的费用行
            List<Long> deleteExpenseRowIds = Arrays.stream(rowIndexs).mapToObj(i -> {
                        DynamicObject dynamicObject = entryEntity.get(i);
                        if (dynamicObject != null) {
                            String itemFrom = dynamicObject.getString("itemfrom");
                            if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                                return (Long) dynamicObject.getPkValue();
                            }
                        }
                        return 0L;
                    }).filter(id -> id != null && !id.equals(0L)).collect(Collectors.toList());


            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            for (Long pkValue : deleteExpenseRowIds) {
                // 已记录过的费用行不重复收集
                if (deleteExpenseRelationMap.containsKey(pkValue)) {
                    continue;
                }
                // The linked invoices are read from the data entity now, while the row is still
                // present.
                List<DynamicObject> invoiceInfoObjs = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, pkValue);
                Set<Long> relateInvoiceIds = invoiceInfoObjs.stream().map(invoice -> (Long)invoice.getPkValue()).collect(Collectors.toSet());
                deleteExpenseRelationMap.put(pkValue,relateInvoiceIds);
            }
        }


    }

    /**
     * The entryKey parameter names the invoice entry. getEntryKey() inside supplies the expense
     * entry used to find the linked items.
     */
    private void saveDeleteInvoiceIds(String entryKey, int[] rowIndexs) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity(entryKey);
        List<Long> deleteInvoiceHeadIds = Arrays.stream(rowIndexs).mapToObj(i -> {
                    // Rows with a null or zero primary key are skipped.
                    DynamicObject dynamicObject = invoiceEntry.get(i);
                    if (dynamicObject != null) {
                        return (Long) dynamicObject.getPkValue();
                    }
                    return 0L;
                }).filter(id -> id != null && !id.equals(0L)).collect(Collectors.toList());

        for (Long invoiceHeadId : deleteInvoiceHeadIds) {
            List<Long> expenseItemIds = InvoiceUtils.getAutoItemIdByInvoiceHeadIds(getModel(), Collections.singleton(invoiceHeadId), getEntryKey());
            // A repeated row index puts the same invoice id again and overwrites the earlier value
            // with the same set.
            deleteInvoiceRelationMap.put(invoiceHeadId, expenseItemIds.stream().collect(Collectors.toSet()));
        }

        // Reads every expense in the map. An expense linked to several deleted invoices appears once
        // per invoice.
        List<Long> expenseIds = deleteInvoiceRelationMap.values().stream().flatMap(set -> set.stream()).collect(Collectors.toList());
        for (Long expenseId : expenseIds) {
            // The invoice ids are read before removal, so they still include the invoices being
            // deleted, and the stored enum describes the links as they were before deletion.
            // Repeated expense ids recompute the same value.
            Set<Long> invoiceHeadIds = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, expenseId).stream().map(info -> (Long)info.getPkValue()).collect(Collectors.toSet());
            // The relation enum is derived by OffsetUtils from the full set of invoices linked to
            // the expense.
            ItemInvoiceRelationEnum relationEnum = OffsetUtils.getItemInvoiceRelation(getView(), getModel(), invoiceHeadIds);
            beforeDelRelationEnum.put(expenseId, relationEnum);
        }
    }


}
