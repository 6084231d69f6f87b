package kd.fi.er.common.model.invoice.bill;

/**
 * The bills that invoices are related on, each with the field keys of its expense rows.
 */
public enum BillOfInvoice {

    DailyReimburseBill(BillExpenseInfoFildKeyType.DailyReimburse);

    private final BillExpenseInfoFildKeyType billExpenseInfoFildKeyType;

    BillOfInvoice(BillExpenseInfoFildKeyType billExpenseInfoFildKeyType) {
        this.billExpenseInfoFildKeyType = billExpenseInfoFildKeyType;
    }

    public BillExpenseInfoFildKeyType getBillExpenseInfoFildKeyType() {
        return billExpenseInfoFildKeyType;
    }
}
