/*
 * Implements CommonAction with no behaviour of its own. Each void method has an empty body and
 * each method with a result returns null, so calling any of them leaves the form view and its data
 * model unchanged.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.fi.er.common.model.invoice.ItemInvoiceRelationEnum;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 默认行为
 */
public class DefaultInvoiceAction implements CommonAction {
	@Override
	public void deleteInvoiceItemAndAdjustExpense(IFormView view, Map<Long, Set<Long>> invoiceAndExpenseIdsMap, Map<Long, ItemInvoiceRelationEnum> beforeDelRelationEnum) {

	}

	@Override
	public String getEntryKey() {
		// Returns null rather than an entry key, so a caller that uses the key directly gets null.
		return null;
	}

	@Override
	public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
		// Returns null, not an empty list, so a caller that iterates the result must check for
		// null first.
		return null;
	}

	@Override
	public void deleteMapInvoice(IFormView view) {

	}

	@Override
	public void updateTaxDetails(IFormView view, Map<Long, Set<Long>> curExpenseMap) {

	}

	@Override
	public Map<Long, AdjustItemEntryModel> adjustItemEntry(IFormView view, Set<Long> needAdjustItemEntryIds, Map<Long, Set<Long>> deleteInvoiceRelationMap) {
		// Returns null, not an empty map, so no adjustments are computed here.
		return null;
	}

	@Override
	public void updateGoodsName(IFormView view) {

	}

	@Override
	public void unLockHeadIsCurrency(IFormView view) {

	}

	@Override
	public void deleteExpenseItem(IFormView view, Set<Long> needDeleteExpenseItemIds) {

	}

	@Override
	public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> needAdjustEntry) {

	}

	@Override
	public void afterDeleteAdjustEntry(IFormView view) {

	}

	@Override
	public void deleteInvoiceItemIndexs(IFormView view, Map<Long, Set<Long>> invoiceAndExpenseIdsMap) {

	}

	@Override
	public void autoDeleteInvoiceExpenseItem(IFormView view) {

	}

	@Override
	public void autoDeleteInvoice(IFormView view) {

	}

	@Override
	public void setInvoiceCloudEnable(IFormView view, boolean invoiceEnable) {

	}

	/**
	 * Left empty like the other hooks, so disabling invoices triggers nothing here.
	 */
	@Override
	public void processWhenInvoiceIsDisable(IFormView view) {
	}
}
