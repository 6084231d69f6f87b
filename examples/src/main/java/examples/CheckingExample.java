package examples;

import static examples.TripSchemesExample.record;
import static examples.TripSchemesExample.save;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.opplugin.trip.checking.CheckingBillConfirmOp;
import suppliers.SupplierServer;

/**
 * The host's part for the checking-bill confirm operation: saves checking bills of CHAILVYIHAO
 * and DIDI, runs the operation on the selected ones and prints each bill's status and errors.
 */
public class CheckingExample {

    public static void main(String[] args) throws Exception {
        SupplierServer server = new SupplierServer();
        setUp(server);
        confirm("B100-1", "B200", "B300", "B400");
        confirm("B400");
        try {
            confirm("D500");
        } catch (KDBizException e) {
            System.out.println("DIDI without a token: " + e.getMessage());
        }
        server.didiClient("didi-client", "didi-secret", "didi-sign-key");
        confirm("D500");
        confirm("D600");
        server.stop();
    }

    /** Runs the confirm operation on the selected bills, as the host does, and prints them. */
    public static ExtendedDataEntity[] confirm(String... billnums) {
        ExtendedDataEntity[] selected = Arrays.stream(billnums)
                .map(billnum -> new ExtendedDataEntity(QueryServiceHelper.queryOne("er_checkingbill", "billnum", new QFilter[] { new QFilter("billnum", "=", billnum) })))
                .toArray(ExtendedDataEntity[]::new);
        CheckingBillConfirmOp op = new CheckingBillConfirmOp();
        op.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        op.onAddValidators(validators);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(selected);
            validator.validate();
        }
        System.out.println("confirm " + Arrays.toString(billnums) + ":");
        for (DynamicObject bill : ORM.STORE.get("er_checkingbill")) {
            String errors = Arrays.stream(selected).filter(one -> one.getDataEntity() == bill).findFirst().map(one -> " " + one.getErrors()).orElse("");
            System.out.println("  " + bill.getString("billnum") + " status " + bill.getString("billstatusname") + errors);
        }
        return selected;
    }

    /**
     * The suppliers' accounts and bills: B100 (split in two, 3 details), B200 (the stand-in counts 5
     * details, the bill has 2), B300 (unknown to it), B400 (3 details); D500 and D600 at DiDi, D600
     * unknown to it. The DiDi client is not yet known to the stand-in.
     */
    public static void setUp(SupplierServer server) {
        ORM.STORE.clear();
        System.setProperty("er.didi.url", server.url());
        System.setProperty("er.travelno1.url", server.url());
        RequestContext.get().setUserName("zhangsan");
        save(record("er_tripservice", "number", "CHAILVYIHAO", "orationid", "corp-no-1", "appkey", "tn1-user", "appsecret", "tn1-password"));
        save(record("er_tripservice", "number", "DIDI", "orationid", "didi-company", "appkey", "didi-client", "appsecret", "didi-secret",
                "reservedfield1", "didi-sign-key"));
        save(record("er_tripsyncconfig", "number", "ttrip_orderbill_confirm", "value", "true"));
        server.travelNoOneAccount("tn1-user", "tn1-password");
        server.travelNoOneBill("B100", 3);
        server.travelNoOneBill("B200", 5);
        server.travelNoOneBill("B400", 3);
        server.didiBill("D500");
        bill("B100-1", "CHAILVYIHAO", "120.50", 2);
        bill("B100-2", "CHAILVYIHAO", "79.50", 1);
        bill("B200", "CHAILVYIHAO", "300", 2);
        bill("B300", "CHAILVYIHAO", "10", 1);
        bill("B400", "CHAILVYIHAO", "0.00", 3);
        bill("D500", "DIDI", "45", 0);
        bill("D600", "DIDI", "15", 0);
    }

    static void bill(String billnum, String server, String settlementamount, int details) {
        save(record("er_checkingbill", "billnum", billnum, "server", server, "billstatusname", "1", "operationtype", "confirm",
                "settlementamount", new BigDecimal(settlementamount), "formid", "er_tripcheckingdetail"));
        for (int i = 0; i < details; i++) {
            save(record("er_tripcheckingdetail", "batchno", billnum));
        }
    }
}
