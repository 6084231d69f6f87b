/*
 * Adds click, dialog and field handling to a mobile invoice-import form that works without
 * automatic matching. One control imports invoices through the inherited importInvoiceMob. The
 * other opens a floating dialog that links expense rows to invoice rows. Before that dialog opens,
 * both entries must pass checkBeforeRelate, and rows still without an id get a generated one. When
 * the dialog closes, the expense and invoice id lists it returns are handed to the relation
 * utility. Turning automapinvoice on resets needsuppleinvoice, and each load ends by refreshing
 * the invoice label.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceNonautoMobPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

public class ErNoAutoMapMobPlugin extends AbstractImportInvoiceNonautoMobPlugin {
    /**
     * Serves both as the dialog's form id and as the close-callback action id, so closedCallBack
     * can pick out this dialog's result by comparing against the same value.
     */
    private static String ER_INVOICE_RELATE_EXPENSE="er_invoice_relate_expense";
    @Override
    public void registerListener(EventObject e) {
        super.addClickListeners("relateimportlabelap", "relatelabelap");
    }

    @Override
    protected BillOfInvoice getBillOfInvoice() {
        return null;
    }

    @Override
    protected boolean check(InvoiceContext invoiceContext) {
        return false;
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if(source instanceof Control){
            Control ctl = (Control) source;
            String key=ctl.getKey();
            switch (key){
                case "relateimportlabelap":
                    importInvoiceMob(key); //发票导入
                    break;
                case "relatelabelap":
                    // The expense entry is checked before the invoice entry, so when both fail
                    // only the expense tip is shown.
                    if (!checkBeforeRelate("expenseentryentity")) {
                        getView().showTipNotification(ResManager.loadKDString("请先添加费用明细。", "ErNoAutoMapMobPlugin_0",
                                "fi-er-formplugin",
                                new Object[0]));
                        return;
                    }
                    if (!checkBeforeRelate("invoiceentry")) {
                        getView().showTipNotification(ResManager.loadKDString("请先导入发票。", "ErNoAutoMapMobPlugin_1", "fi-er-formplugin",
                                new Object[0]));
                        return;
                    }
                    // Ids are assigned to both entries before showForm, so the dialog sees
                    // non-zero ids for every row it can return.
                    setEntryid("expenseentryentity");
                    setEntryid("invoiceentry");
                    //打开关联弹窗前，为尚无ID的分录提前赋值ID，
                    //只修改可视化层分录数据，不影响数据库；否则弹窗里获取的分录ID为0
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId(ER_INVOICE_RELATE_EXPENSE);
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    showParameter.setCloseCallBack(new CloseCallBack(this, ER_INVOICE_RELATE_EXPENSE));
                    getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }
    }
    @Override
    protected String getCloseCallBackKey() {
        return "relateimportlabelap";
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    /**
     * Reads the named entry from the full data entity and gives each row whose primary key equals
     * 0L a new long id generated for the parent view's entity. Rows that already have an id keep
     * it, and a row with a null key is also left alone because null is not equal to 0L.
     */
    private void setEntryid(String entry){
        DynamicObjectCollection collection=getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        collection.forEach(m->{
            Long entryId=(Long)m.getPkValue();
            if(Objects.equals(entryId,0L)){
                entryId= ORM.create().genLongId(getView().getParentView().getEntityId());
                m.set("id",entryId);
            }
        });
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId=closedCallBackEvent.getActionId();
        if(ER_INVOICE_RELATE_EXPENSE.equals(actionId)){
            // The return data is cast without checking to a map from entry name to a list of row
            // ids.
            Map<String, List<Long>> map=(Map<String, List<Long>>)closedCallBackEvent.getReturnData();
            // A null or empty map means the dialog returned nothing to link, so no mapping is
            // done.
            if (map == null || map.size() == 0) {
                return;
            }
            // If a key is absent the list is null and is passed on unchanged.
            List<Long> expenseIds = map.get("expenseentryentity");
            List<Long> invoiceIds = map.get("invoiceentry");
            // The mapping always uses DailyReimburseBill, whatever getBillType reports.
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(), BillOfInvoice.DailyReimburseBill, expenseIds, invoiceIds);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            case "automapinvoice":
                // Only the first change in the set is read.
                Object automapinvoice=e.getChangeSet()[0].getNewValue();
                // Boolean.parseBoolean is true only for "true" in any letter case. Any other
                // value, including switching the field off, leaves needsuppleinvoice as it is.
                if(Boolean.parseBoolean(automapinvoice.toString())){
                    getModel().setValue("needsuppleinvoice","0");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // The label refresh runs after the superclass has finished its own view update.
        InvoicePluginUtils.updateInvoiceLabel(getView());
    }

    @Override
    protected String getClickKey() {
        return "relateimportlabelap";
    }
}
