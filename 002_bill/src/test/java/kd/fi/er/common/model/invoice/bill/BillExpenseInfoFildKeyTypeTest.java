/*
 * Pins down which expense rows BillExpenseInfoFildKeyType hands back for each bill type. It reads
 * both a bare bill record and a BillModel wrapping that record. Each test builds an empty record
 * of a bill entity from metadata, adds rows to its entries, then checks the result. Where rows
 * apply, assertSame requires the very collection held by the record, not a copy. Where no rows
 * apply, the type must give an empty collection instead of throwing.
 */
package kd.fi.er.common.model.invoice.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.BillModel;

public class BillExpenseInfoFildKeyTypeTest {

    /**
     * Builds the record from the entity's metadata, so its entries exist but hold no rows until a
     * test adds them.
     */
    private static DynamicObject bill(String entityId) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
    }

    @Test
    public void tripBillGivesTheRowsUnderTheGivenTripRowFromRecordAndModel() {
        DynamicObject bill = bill("er_tripreimbursebill");
        DynamicObjectCollection trips = bill.getDynamicObjectCollection("tripentry");
        // The first trip row holds one expense row with id 1. The second trip row, at index 1,
        // holds the collection the type must return.
        trips.addNew().getDynamicObjectCollection("entryentity").addNew().set("id", 1L);
        DynamicObjectCollection second = trips.addNew().getDynamicObjectCollection("entryentity");
        second.addNew().set("id", 2L);

        BillExpenseInfoFildKeyType type = BillExpenseInfoFildKeyType.TripReimburse;
        // Index 1 selects the second trip row, so the same collection object must come back from
        // the record and from the model.
        assertSame(second, type.getExpenseEntryEntities(bill, 1));
        assertSame(second, type.getExpenseEntryEntities(new BillModel(bill), 1));
        assertEquals("entryentity", type.getExpenseEntityKey());
        assertEquals(Item.TripItem, type.getItem());
    }

    @Test
    public void tripIndexPastTheLastRowGivesANewEmptyCollection() {
        DynamicObject bill = bill("er_tripreimbursebill");
        // Only one trip row exists here, so index 1 is one past its end.
        bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        // An index past the last trip row gives an empty collection from both the record and the
        // model rather than an exception.
        assertTrue(BillExpenseInfoFildKeyType.TripReimburse.getExpenseEntryEntities(bill, 1).isEmpty());
        assertTrue(BillExpenseInfoFildKeyType.TripReimburse.getExpenseEntryEntities(new BillModel(bill), 1).isEmpty());
    }

    @Test
    public void dailyAndPublicBillsGiveTheirExpenseRowsWhateverTheIndex() {
        // Both types read the bill's expenseentryentity directly, so the index is ignored; 7 is
        // far past any row.
        for (BillExpenseInfoFildKeyType type : new BillExpenseInfoFildKeyType[] {
                BillExpenseInfoFildKeyType.DailyReimburse, BillExpenseInfoFildKeyType.PublicReimburse }) {
            DynamicObject bill = bill("er_dailyreimbursebill");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("expenseentryentity");
            rows.addNew();
            // The one row added through rows must be in the result, so the record's own collection
            // comes back.
            assertSame(rows, type.getExpenseEntryEntities(bill, 7));
            assertSame(rows, type.getExpenseEntryEntities(new BillModel(bill), 7));
            assertEquals("costcompany", type.getCostCompanyKey());
        }
    }

    @Test
    public void checkingPayWithholdingAndCostEstimateGiveANewEmptyCollection() {
        for (BillExpenseInfoFildKeyType type : new BillExpenseInfoFildKeyType[] { BillExpenseInfoFildKeyType.CheckingPayBill,
                BillExpenseInfoFildKeyType.WithholdingBill, BillExpenseInfoFildKeyType.CostEstimateBill }) {
            // The entry filled is the one named by each type's own expense entity key, so the
            // empty result is not caused by reading another entry.
            DynamicObject bill = bill("er_checkingpaybill");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(type.getExpenseEntityKey());
            rows.addNew();
            DynamicObjectCollection given = type.getExpenseEntryEntities(bill, 0);
            assertTrue(given.isEmpty());
            assertNotSame(rows, given);
            assertTrue(type.getExpenseEntryEntities(new BillModel(bill), 0).isEmpty());
        }
    }
}
