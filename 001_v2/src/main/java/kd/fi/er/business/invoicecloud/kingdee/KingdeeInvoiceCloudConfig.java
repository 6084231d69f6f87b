/*
 * Reads a company's invoice cloud settings from er_invoicecloudconfig. Each check runs its own
 * query for the company, and each check is false when no row matches.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The invoice cloud settings of a company, from er_invoicecloudconfig; false when it has none.
 */
public class KingdeeInvoiceCloudConfig {

    public static boolean isEnabled(Long companyId) {
        DynamicObject config = getConfig(companyId);
        return config != null && config.getBoolean("enable");
    }

    public static boolean isNonOffsetImportTaxAmout(Long companyId) {
        DynamicObject config = getConfig(companyId);
        return config != null && config.getBoolean("nonoffsetimporttaxamount");
    }

    /**
     * Selects the row whose company equals the id, with the enable and nonoffsetimporttaxamount
     * fields that both checks read, so the select list must name every field read from it.
     */
    private static DynamicObject getConfig(Long companyId) {
        return QueryServiceHelper.queryOne("er_invoicecloudconfig", "company,enable,nonoffsetimporttaxamount",
                new QFilter[] { new QFilter("company", "=", companyId) });
    }
}
