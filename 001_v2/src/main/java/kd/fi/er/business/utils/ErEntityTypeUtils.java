/*
 * Maps expense bill entity ids to their bill types and tells which of them are reimbursement
 * bills. An unknown entity id gives null, so every check on it is false.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

public class ErEntityTypeUtils {

    /**
     * Holds six entries, filled once when the class loads and only read afterwards.
     */
    private static final Map<String, BillExpenseInfoFildKeyType> BILL_TYPES = new HashMap<>();

    static {
        BILL_TYPES.put("er_tripreimbursebill", BillExpenseInfoFildKeyType.TripReimburse);
        BILL_TYPES.put("er_dailyreimbursebill", BillExpenseInfoFildKeyType.DailyReimburse);
        BILL_TYPES.put("er_publicreimbursebill", BillExpenseInfoFildKeyType.PublicReimburse);
        BILL_TYPES.put("er_checkingpaybill", BillExpenseInfoFildKeyType.CheckingPayBill);
        BILL_TYPES.put("er_withholdingbill", BillExpenseInfoFildKeyType.WithholdingBill);
        BILL_TYPES.put("er_costestimatebill", BillExpenseInfoFildKeyType.CostEstimateBill);
    }

    /**
     * The bill type of the entity, or null when it is none of the expense bills.
     */
    public static BillExpenseInfoFildKeyType getBillType(String entityId) {
        return BILL_TYPES.get(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return getBillType(entityId) == BillExpenseInfoFildKeyType.TripReimburse;
    }

    /**
     * A null type matches neither kind.
     */
    public static boolean isDailyOrPubReimBill(String entityId) {
        BillExpenseInfoFildKeyType billType = getBillType(entityId);
        return billType == BillExpenseInfoFildKeyType.DailyReimburse || billType == BillExpenseInfoFildKeyType.PublicReimburse;
    }

    /**
     * True for trip, daily and public reimbursement bills. Checking pay, withholding and cost
     * estimate bills give false here.
     */
    public static boolean isReimBill(String entityId) {
        return isTripReimburseBill(entityId) || isDailyOrPubReimBill(entityId);
    }
}
