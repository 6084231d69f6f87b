/*
 * Maps each kind of expense bill to the field keys its data model uses: the expense item, the
 * expense entry collection, the cost company, the special-invoice flag, and the approved, full and
 * tax-free amounts, plus an Item value. Each constant also supplies its own way to fetch expense
 * entry rows, either from a DynamicObject or from an IDataModel. Trip bills nest entries under a
 * trip row chosen by parentIndex. Daily and public bills read one top-level collection. The
 * remaining bills always return a new empty collection.
 */
package kd.fi.er.common.model.invoice.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public enum BillExpenseInfoFildKeyType {

    /**
     * Trip reimbursement keeps its expense rows inside each trip row, so parentIndex picks the
     * trip whose rows are wanted.
     */
    TripReimburse(
            "expenseitem",
            "entryentity",
            "costcompany",
            "isvactax",
            "orientryappamount",
            Item.TripItem,
            "orientryamount",
            "notaxamount"
    ) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            // Only when the trip collection exists and parentIndex is below its size is that row's
            // "entryentity" returned; with two trip rows, index 1 gives the second trip's rows and
            // index 2 gives an empty collection.
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            if (tripEntry != null && tripEntry.size() > parentIndex) {
                return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            // Same lookup as the DynamicObject overload, but read through the data model's entry
            // entity.
            DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
            if (tripEntry != null && tripEntry.size() > parentIndex) {
                return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
            }
            return new DynamicObjectCollection();
        }
    },

    /**
     * Daily and public reimbursement share identical keys and a flat "expenseentryentity"
     * collection, so parentIndex is ignored.
     */
    DailyReimburse(
            "expenseitem",
            "expenseentryentity",
            "costcompany",
            "is_special_invoice",
            "expeapproveamount",
            Item.ExpenseItem,
            "expenseamount",
            "orientryamount"
    ) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },

    PublicReimburse(
            "expenseitem",
            "expenseentryentity",
            "costcompany",
            "is_special_invoice",
            "expeapproveamount",
            Item.ExpenseItem,
            "expenseamount",
            "orientryamount"
    ) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },

    /**
     * Item key, special key and approve-amount key are empty strings and item is null here, and
     * both lookups return a fresh empty collection, so callers get no expense rows.
     */
    CheckingPayBill(
            "",
            "entryentity",
            "company",
            "",
            "",
            null,
            "actentryamount",
            "notaxoriamount"
    ) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    },

    /**
     * Has expense keys like the daily bill but a null item, and never returns entry rows.
     */
    WithholdingBill(
            "expenseitem",
            "expenseentryentity",
            "costcompany",
            "isvactax",
            "expeapproveamount",
            null,
            "expenseamount",
            "orientryamount"
    ) {

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    },
    /**
     * Unlike the withholding bill it leaves the special key empty; entry lookups still return an
     * empty collection.
     */
    CostEstimateBill(
            "expenseitem",
            "expenseentryentity",
            "costcompany",
            "",
            "expeapproveamount",
            null,
            "expenseamount",
            "orientryamount"
    ) {

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return new DynamicObjectCollection();
        }
    };

    /**
     * Each field is set once per constant by the constructor and has no setter, so a constant's
     * keys stay fixed.
     */
    private String itemKey;
    private String expenseEntityKey;
    private String costCompanyKey;
    private String specialKey;
    private Item item;
    private String approveAmountKey;
    private String amountKey;
    private String noTaxAmountKey;

    /**
     * The parameter order puts approveAmountKey before item, which differs from the field order;
     * each constant's argument list must follow these parameters, not the field declarations.
     */
    BillExpenseInfoFildKeyType(
            String itemKey,
            String expenseEntityKey,
            String costCompanyKey,
            String specialKey,
            String approveAmountKey,
            Item item,
            String amountKey,
            String noTaxAmountKey
    ) {
        this.itemKey = itemKey;
        this.expenseEntityKey = expenseEntityKey;
        this.costCompanyKey = costCompanyKey;
        this.specialKey = specialKey;
        this.item = item;
        this.approveAmountKey = approveAmountKey;
        this.amountKey = amountKey;
        this.noTaxAmountKey = noTaxAmountKey;
    }

    /**
     * Implemented by every constant; the rows returned are those whose fields the key getters
     * below name.
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex);

    public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex);

    public String getItemKey() {
        return itemKey;
    }

    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }

    public String getSpecialKey() {
        return specialKey;
    }

    public Item getItem() {
        return item;
    }

    public String getApproveAmountKey() {
        return approveAmountKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public String getNoTaxAmountKey() {
        return noTaxAmountKey;
    }

    /**
     * Most constants use "costcompany", but the checking pay bill returns "company".
     */
    public String getCostCompanyKey() {
        return costCompanyKey;
    }
}
