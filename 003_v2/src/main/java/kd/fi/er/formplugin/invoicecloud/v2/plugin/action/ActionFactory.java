/*
 * Picks the invoice-cloud action for a form from its entity id: trip reimbursement bills first,
 * then daily or public reimbursement bills, and otherwise the default action. Each call returns a
 * new instance.
 */
package kd.fi.er.formplugin.invoicecloud.v2.plugin.action;

import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ActionFactory {
	
	public static CommonAction getCommonAction(IFormView view) {
		String entityId = view.getEntityId();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            return new TripReimburseAction();
        }
        if (ErEntityTypeUtils.isDailyOrPubReimBill(entityId)){
            return new DailyReimburseAction();
        }
    	return new DefaultInvoiceAction();
    }
	
}
