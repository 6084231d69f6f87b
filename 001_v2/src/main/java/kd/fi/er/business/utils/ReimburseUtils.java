package kd.fi.er.business.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class ReimburseUtils {

    /**
     * The seat grades of the invoices that have one, by invoice id.
     */
    public static Map<Long, String> getSeatGrade(List<DynamicObject> invoices) {
        Map<Long, String> seatGrades = new LinkedHashMap<>();
        for (DynamicObject invoice : invoices) {
            if (StringUtils.isNotBlank(invoice.getString("seatgrade"))) {
                seatGrades.put((Long) invoice.getPkValue(), invoice.getString("seatgrade"));
            }
        }
        return seatGrades;
    }

    /**
     * The row's seatgrade: the distinct seat grades of the map, joined with commas.
     */
    public static void setSeatGrades(IDataModel model, int row, int parentRow, Map<Long, String> seatGrades) {
        model.setValue("seatgrade", String.join(",", new LinkedHashSet<>(seatGrades.values())), row, parentRow);
    }
}
