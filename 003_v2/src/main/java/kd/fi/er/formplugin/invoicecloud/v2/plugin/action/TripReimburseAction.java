/*
 * Handles invoice-driven edits on a trip reimbursement form, where expense detail rows
 * ("entryentity") are nested under each trip row ("tripentry"). getExpenseEntryDetails flattens
 * all detail rows across trips. The two delete methods work in two passes: first they collect, per
 * trip row index, the detail row indexes to remove. Then they make each trip row current in turn,
 * delete its rows, restore the originally current trip row and refresh the detail grid.
 * adjustItemEntry subtracts invoice amounts from matching detail rows, clamps negative tax results
 * to zero and rewrites the invoice, seat grade, offset and VAT flags.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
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
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.formplugin.invoicecloud.model.AdjustItemEntryModel;

/**
 * 差旅报销行为
 */
public class TripReimburseAction implements CommonAction {

	@Override
	public String getEntryKey() {
		// Names the child entry that holds the detail rows under each trip row, not a header-level
		// entry.
		return "entryentity";
	}

	@Override
	public List<DynamicObject> getExpenseEntryDetails(IFormView view) {
		// Detail rows are listed trip by trip and, within each trip, in row order, so the result
		// mixes rows from every trip row.
		IDataModel model = view.getModel();
		// 报销单分录
		return model.getDataEntity(true).getDynamicObjectCollection("tripentry")
																   .stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
																   .collect(Collectors.toList());
	}

	@Override
	public void updateGoodsName(IFormView view) {

	}

	@Override
	public void deleteExpenseItem(IFormView view, Set<Long> needDeleteExpenseItemIds) {
		// An empty set returns before the current trip row is moved or the view is refreshed.
		if (needDeleteExpenseItemIds.isEmpty()) {
			return;
		}
		IDataModel model = view.getModel();
		// 有多个差旅分录,需要逐行删除
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		int parentCount = tripEntryDOs.size();
		// Key is the trip row index and value is the set of detail row indexes within it. All
		// positions are gathered before any deletion, so the scan never sees shifted rows.
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
			int itemCount = tripItemEntryDOs.size();
			for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
				DynamicObject dynamicObject = tripItemEntryDOs.get(itemIndex);
				// getPkValue yields an Object, so this matches only when the key is a Long equal
				// to one in the set.
				if (needDeleteExpenseItemIds.contains(dynamicObject.getPkValue())) {
					Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
					if (curNeedDelItemRows == null) {
						// The set is created only for trip rows with at least one match. For
						// example, an id found at detail row 2 of trip row 1 gives {1: {2}}.
						curNeedDelItemRows = Sets.newHashSetWithExpectedSize(itemCount);
						needDelRowMap.put(parentIndex, curNeedDelItemRows);
					}
					curNeedDelItemRows.add(itemIndex);
				}
			}
		}
		// 缓存原先的差旅分录所处的行号位置
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			// 删除费用明细分录前需要先切换到对应的差旅分录行
			model.setEntryCurrentRowIndex("tripentry",parentIndex);
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows != null && !curNeedDelItemRows.isEmpty()) {
				// All indexes for this trip row go in one call, so they all refer to positions
				// from before any deletion.
				model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
			}
		}
		// 还原为最初的差旅分录行
		model.setEntryCurrentRowIndex("tripentry",tripEntryIndex);
		view.updateView("entryentity",tripEntryIndex);
	}

	@Override
	public void adjustItemEntry(IFormView view, Map<Long, AdjustItemEntryModel> needAdjustEntry) {
		IDataModel model = view.getModel();
		int tripEntryRowCount = model.getEntryRowCount("tripentry");
		// With no trip rows there are no detail rows to adjust.
		if (tripEntryRowCount < 1) {
			return;
		}
		if (needAdjustEntry.isEmpty()) {
			return;
		}
		// 表单DO
		DynamicObject dataEntity = model.getDataEntity(true);
		// Loaded once and reused for every matched row.
		Set<String> specialInvoiceTypes = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();
		DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
		for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
			DynamicObject trip = tripEntry.get(parentIndex);
			DynamicObjectCollection tripExpenseEntry = trip.getDynamicObjectCollection("entryentity");
			if (tripExpenseEntry == null || tripExpenseEntry.isEmpty()) {
				continue;
			}
			for (int index = 0; index < tripExpenseEntry.size(); index++) {
				DynamicObject expenseEntryDO = tripExpenseEntry.get(index);
				Object pkValue = expenseEntryDO.getPkValue();
				if (needAdjustEntry.containsKey(pkValue)) {
					AdjustItemEntryModel adjustModel = needAdjustEntry.get(pkValue);
					// The (index, parentIndex) pair addresses detail row index under trip row
					// parentIndex, the same position the loop is reading.
					BigDecimal oldTotalAmount = (BigDecimal)model.getValue("orientryamount", index, parentIndex);
					BigDecimal oldTaxAmount = (BigDecimal)model.getValue("taxamount", index, parentIndex);
					BigDecimal oldExcludeAmount = (BigDecimal)model.getValue("notaxamount", index, parentIndex);
					BigDecimal oldDeductibleTax = (BigDecimal)model.getValue("deductibletax", index, parentIndex);
					// Example: old total 100 with an invoice total of 30 gives 70.
					BigDecimal newTotalAmount = oldTotalAmount.subtract(adjustModel.getTotalAmount());
					BigDecimal newTaxAmount = oldTaxAmount.subtract(adjustModel.getTaxAmount());
					BigDecimal newExcludeAmount = oldExcludeAmount.subtract(adjustModel.getExcludeTaxAmount());
					// Deductible tax is reduced by the invoice tax amount, the same as taxamount.
					// With old values of 6 and an adjust tax of 9, both become -3 and are clamped
					// to zero below.
					BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjustModel.getTaxAmount());
					if (adjustModel.getTaxRate() != null) {
						// The rate is stored as a percentage: 0.13 becomes 13. A null rate becomes
						// 0.
						model.setValue("taxrate",BigDecimal.valueOf(100).multiply(adjustModel.getTaxRate()),index,parentIndex);
					} else {
						model.setValue("taxrate",BigDecimal.ZERO,index,parentIndex);
					}
					model.setValue("orientryamount", newTotalAmount, index, parentIndex);
					model.setValue("airportconstructionfee", adjustModel.getAirportConstructionFee(), index, parentIndex);
					// 校验调整的变为负数了,则置为0
					if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
						model.setValue("taxamount", BigDecimal.ZERO, index, parentIndex);
						// When tax would go negative, the whole new total is treated as the amount
						// excluding tax, so the two fields still add up to the total.
						model.setValue("notaxamount", newTotalAmount, index, parentIndex);
					} else {
						model.setValue("taxamount", newTaxAmount, index, parentIndex);
						model.setValue("notaxamount", newExcludeAmount, index, parentIndex);
					}
					// 校验调整的变为负数了,则置为0
					if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
						model.setValue("deductibletax", BigDecimal.ZERO, index, parentIndex);
					} else {
						model.setValue("deductibletax", newDeductibleTax, index, parentIndex);
					}
					model.setValue("invoicelink",
							InvoiceUtils.getLimitedInvoiceCode(adjustModel.getUnionInvoiceCode()),
							index, parentIndex);
					model.setValue("invoiceno_entry",
							InvoiceUtils.getLimitedInvoiceNo(adjustModel.getUnionInvoiceNo()),
							index, parentIndex);
					ReimburseUtils.setSeatGrades(model, index, parentIndex, adjustModel.getSeatGrade());
					boolean offset = false;
					DynamicObject expenseitem = expenseEntryDO.getDynamicObject("expenseitem");
					if (expenseitem != null) {
						// Offset is true only when the row has an expense item, its mapped
						// invoices allow offset, and the item itself is flagged isoffset.
						boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(true),ErCommonUtils.getPk(pkValue),view);
						offset = invoiceOffset && expenseitem.getBoolean("isoffset");
					}
					model.setValue("offset", offset, index, parentIndex);
					List<DynamicObject> invoiceEntry = InvoiceUtils.getAutoInvoiceInfoByItemId(dataEntity, (Long)pkValue);
					boolean isSpecialType = invoiceEntry.stream()
														 .allMatch(invoice -> specialInvoiceTypes.contains(invoice.getString("invoicetype")));
					model.setValue("isvactax", isSpecialType, index, parentIndex);
				}
			}
		}
	}

	@Override
	public void afterDeleteAdjustEntry(IFormView view) {

	}

	@Override
	public void autoDeleteInvoiceExpenseItem(IFormView view) {
		IDataModel model = view.getModel();
		// 逐个差旅分录删除来源为发票云的费用明细
		DynamicObjectCollection tripEntryDOs = model.getEntryEntity("tripentry");
		int parentCount = tripEntryDOs.size();
		Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
			DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection("entryentity");
			// seq is 1-based, so subtracting 1 gives the row index. For example, seq 3 maps to row
			// 2. Every trip row gets an entry, possibly an empty set.
			Set<Integer> deleteIndexs = tripItemEntryDOs.stream()
														.filter(item -> ItemFrom.InvoiceCloud.getValue().equals(item.getString("itemfrom")))
														.map(item -> ((Integer)item.get("seq")) - 1).collect(Collectors.toSet());
			needDelRowMap.put(parentIndex, deleteIndexs);
		}
		// 缓存原先的差旅分录所处的行号位置
		int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
		for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
			// 删除费用明细分录前需要先切换到对应的差旅分录行
			model.setEntryCurrentRowIndex("tripentry", parentIndex);
			Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
			if (curNeedDelItemRows != null && !curNeedDelItemRows.isEmpty()) {
				model.deleteEntryRows("entryentity", curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
			}
		}
		// 还原为最初的差旅分录行
		model.setEntryCurrentRowIndex("tripentry", tripEntryIndex);
		// Refreshes the detail grid for the restored trip row so deleted rows disappear from the
		// view.
		view.updateView("entryentity", tripEntryIndex);
	}
}
