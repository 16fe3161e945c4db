package kd.eafc.collect.common.service.inspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.Rows;
import kd.eafc.collect.model.inspect.InspectInfo;
import standin.Store;

class ReceiveInspectTest {
    private DynamicObject arcOrg;
    private DynamicObject billType;

    @BeforeEach
    void rows() {
        Store.reset();
        arcOrg = Rows.save("eafc_arc_org", "number", "A01", "name", "Archive 1");
        billType = Rows.save("eafc_business_type", "number", "DY", "name", "Bill", "eafc_businesstype", 3,
                "eafc_billid", "eafc_bill");
        Rows.save("eafc_inspect_schema", "name", "S1", "enable", "1", "eafc_priority_level", 1,
                "eafc_integrity_config_tag", "{\"js2_11\":{\"eafc_level\":\"2\"}}");
        Rows.save("eafc_archive_log", "eafc_batch_num", "B1", "eafc_progress", "0%");
    }

    private InspectInfo info() {
        InspectInfo info = new InspectInfo();
        info.setBatchNo("B1");
        info.setOrg(arcOrg.getLong("id"));
        info.setInspectLink(1);
        info.setInspectUser("u1");
        info.setDataSource("1");
        return info;
    }

    /** One received XML holding one bill that lists two files, of which one was stored. */
    private DynamicObject receive(String rearchflag) {
        DynamicObject xml = Rows.save("eafc_upload_xml", "fpy_header", "{\"rearchflag\":\"" + rearchflag + "\",\"doctype\":\"bill\"}");
        Rows.save("fpy_upload_xml_data", "fpy_xmlid", xml.getPkValue(),
                "fpy_data_tag", "{\"billid\":\"eafc_bill_7\",\"file-list\":{\"file\":[{\"name\":\"a.pdf\"},{\"name\":\"b.pdf\"}]}}");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_bill");
        bill.set("eafc_uniqueid", "eafc_bill_7");
        bill.set("eafc_batchnum", "B1");
        bill.set("eafc_business", billType);
        bill.set("eafc_arcorg", arcOrg);
        bill.set("eafc_file_code", "F1");
        bill.set("eafc_file_sign", "Bill 7");
        bill.set("eafc_period", new Date());
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "a.pdf");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        Rows.save("eafc_inspect_batch", "eafc_batch_num", "B1", "eafc_inspect_status", "0", "eafc_business", billType,
                "fpy_xmlid", xml.getPkValue());
        return bill;
    }

    @Test
    void receiveLinkInspectsEveryXmlRowOfTheBatch() {
        DynamicObject bill = receive("add");

        AbstractDoInspect.startInspect(info());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill");
        assertEquals("重度提醒:1项,", saved.getString("eafc_check_result"));
        assertEquals("1", saved.getString("eafc_inspect_status"));
        DynamicObject result = BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", "id",
                new QFilter("billno", "=", "B1").toArray());
        result = BusinessDataServiceHelper.loadSingle(result.getPkValue(), "eafc_four_inspect_result");
        assertEquals("重度提醒:1个", result.getString("eafc_result"));
        assertEquals("1", result.getString("eafc_check_type"));
        assertTrue(result.getDynamicObjectCollection("eafc_inspect_detail").get(0).getString("eafc_complete_detail_tag")
                .contains("应归文件数2,实际入库数:1"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle("eafc_inspect_batch", "eafc_inspect_status",
                new QFilter("eafc_batch_num", "=", "B1").toArray()).getString("eafc_inspect_status"));
        assertEquals("100%", BusinessDataServiceHelper.loadSingle("eafc_archive_log", "eafc_progress",
                new QFilter("eafc_batch_num", "=", "B1").toArray()).getString("eafc_progress"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle("eafc_inspect_list_log", "eafc_inspectstatus",
                new QFilter("eafc_inspect_batchno", "=", "B1").toArray()).getString("eafc_inspectstatus"));
    }

    @Test
    void withdrawnDataIsNotInspected() {
        DynamicObject bill = receive("delete");

        AbstractDoInspect.startInspect(info());

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "eafc_base_bill");
        assertNull(saved.getString("eafc_check_result"));
        assertEquals("检测通过", BusinessDataServiceHelper.loadSingle("eafc_four_inspect_result", "eafc_result",
                new QFilter("billno", "=", "B1").toArray()).getString("eafc_result"));
    }

    @Test
    void aRowHeldByAnotherWorkerDoesNotKeepTheBatchWaiting() {
        receive("add");
        Object rowId = BusinessDataServiceHelper.loadSingle("eafc_inspect_batch", "id",
                new QFilter("eafc_batch_num", "=", "B1").toArray()).getPkValue();
        try (DLock held = DLock.create("AsynInspect-" + rowId)) {
            held.lock();
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> AbstractDoInspect.startInspect(info()));
        }
        // the row is left for a later run
        assertEquals("0", BusinessDataServiceHelper.loadSingle(rowId, "eafc_inspect_batch").getString("eafc_inspect_status"));
    }
}
