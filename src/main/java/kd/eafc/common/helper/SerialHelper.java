/*
 * nextSerial only reads the serials held in the run and picks the next one; nothing is held until
 * saveSerial stores it, so callers pair the two. saveSerial first deletes the record's old row in
 * the run, so through it a record keeps one serial per run. delSerial removes rows, which frees
 * their serials for the next nextSerial.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.category.CategoryManagerHelper;

/**
 * The serial numbers (流水号) records hold inside a run of numbers, e.g. the serial at the end of
 * the archive numbers that share one prefix. A serial is held by saving it for its record
 * (eafc_serial_record: eafc_serial_key, eafc_serial, eafc_entity, eafc_billid) and is free again
 * once the record's serials are deleted, so the next number of the run fills the lowest gap.
 */
public class SerialHelper {

    public static final String ENTITY = "eafc_serial_record";

    /** The run the serials belong to; null for a helper that only deletes by record. */
    private final String serialKey;

    /**
     * A null key makes delSerial ignore the run and free the records' serials in every run.
     */
    public SerialHelper(String serialKey) {
        this.serialKey = serialKey;
    }

    /** The lowest serial of the run no record holds, left-padded with zeros to the length. */
    public String nextSerial(int length) {
        List<String> held = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "eafc_serial",
                new QFilter[]{new QFilter("eafc_serial_key", "=", serialKey)})) {
            held.add(row.getString("eafc_serial"));
        }
        return CategoryManagerHelper.complementNumNoCover(held, length);
    }

    /** Holds the serial of the run for the record, in place of any it held in the run before. */
    public void saveSerial(String entityId, Long billId, String serial) {
        // The delete matches run, entity and record together, so the same record's serials in
        // other runs stay held.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("eafc_serial_key", "=", serialKey),
                new QFilter("eafc_entity", "=", entityId), new QFilter("eafc_billid", "=", billId)});
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("eafc_serial_key", serialKey);
        row.set("eafc_serial", serial);
        row.set("eafc_entity", entityId);
        row.set("eafc_billid", billId);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /** Frees every serial the records of the entity hold (in any run when the helper has no run). */
    public void delSerial(String entityId, List<Long> billIds) {
        // Null or empty ids delete nothing, and no delete with an empty in-list is sent.
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_entity", "=", entityId));
        // All the records are freed in one delete call rather than one call per id.
        filters.add(new QFilter("eafc_billid", "in", billIds));
        if (serialKey != null) {
            filters.add(new QFilter("eafc_serial_key", "=", serialKey));
        }
        DeleteServiceHelper.delete(ENTITY, filters.toArray(new QFilter[0]));
    }
}
