package kd.fi.er.business.invoicecloud.v2;

import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * The invoices imported from the invoice cloud, each with its "items", and the bill type they came
 * for.
 */
public class InvoiceContext {

    private final List<Map<String, Object>> invoices;
    private final MappingItemWithOrgInvoiceServiceImp.BillType billType;

    public InvoiceContext(List<Map<String, Object>> invoices, MappingItemWithOrgInvoiceServiceImp.BillType billType) {
        this.invoices = invoices;
        this.billType = billType;
    }
}
