package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

/**
 * Maps invoices to the expense or trip items of a bill.
 */
public class MappingItemWithOrgInvoiceServiceImp {

    public enum BillType {
        ExpenseItem,
        TripItem
    }
}
