package kd.fi.er.common.model.invoice;

/**
 * How expense rows relate to invoices, read as rows : invoices (IsNForOne: several rows on one
 * invoice).
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsNForOne,
    IsOneForN,
    IsNForN
}
