package kd.fi.er.common.model.invoice.bill;

/**
 * The kind of expense row a bill type carries: an expense item or a trip item.
 */
public enum Item {
    ExpenseItem,
    TripItem
}
