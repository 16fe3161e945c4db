/*
 * Calls the /archive/archiveStatus open API through Host with a JSON array of request items and
 * checks the status answered for each record. Setup saves two base bills for archive org O1,
 * business type PZ and March 2024 in the form formatPeriodNew returns: A1 with data status "5" and
 * N1 with "12". Results come back one per item, in the order the items were sent, each carrying
 * its item's recordId.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.common.util.PeriodUtils;
import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;
import standin.Host;
import standin.Store;

/** The archive status asked for records: by book, business type and period, or by bill ids. */
class ArchiveRecordServiceTest {

    @BeforeEach
    void rows() {
        Store.reset();
        FileHandleServiceTest.orgAndBook();
        DynamicObject org = BusinessDataServiceHelper.loadSingle("eafc_arc_org", new QFilter("number", "=", "O1").toArray());
        DynamicObject business = BusinessDataServiceHelper.loadSingle("eafc_business_type", new QFilter("number", "=", "PZ").toArray());
        // Bills store the period in formatPeriodNew's form, so they are matched only against the
        // request's "2024-03" after it is formatted the same way.
        String period = PeriodUtils.formatPeriodNew("2024-03");
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_business", business,
                "eafc_period_new", period, "eafc_uniqueid", "A1", "eafc_data_stauts", "5");
        save("eafc_base_bill", "eafc_arcorg", org, "eafc_business", business,
                "eafc_period_new", period, "eafc_uniqueid", "N1", "eafc_data_stauts", "12");
    }

    /**
     * Every item asks for book O1 and business type "1", PZ's code in orgAndBook; with no billids
     * given, the list is empty.
     */
    private static ArchiveReqItemModel item(String recordId, String period, String... billids) {
        ArchiveReqItemModel item = new ArchiveReqItemModel();
        item.setRecordId(recordId);
        item.setAccountBookNo("O1");
        item.setBusinessType("1");
        item.setPeriod(period);
        item.setBillids(Arrays.asList(billids));
        return item;
    }

    @Test
    @SuppressWarnings("unchecked")
    void eachRecordGetsItsArchiveStatus() {
        ArchiveReqItemModel missing = item("r5", "2024-03");
        // r5 lacks the account book number, so it counts as missing a required field.
        missing.setAccountBookNo(null);
        // the open API's body is the JSON array of the items
        List<ArchiveRecordDataResult> results = ((CustomApiResult<List<ArchiveRecordDataResult>>) Host.callApi("/archive/archiveStatus",
                JSON.toJSONString(Arrays.asList(item("r1", "2024-03"), item("r2", "2024-03", "N1"), item("r3", "2024-03", "N1", "X"),
                        item("r4", "2024-04"), missing)))).getData();

        // Joining as "id=status" lets one assertion check both order and values; "r4=" shows an
        // empty status, not null.
        String[] statuses = results.stream().map(r -> r.getRecordId() + "=" + r.getStatus()).toArray(String[]::new);
        // Trace: r1 asks for the whole period and gets "1"; r2 names only N1 and gets "0"; r3 adds
        // the unknown X and gets "1" with the bad-id message; r4 asks for April, which has no
        // bills, and gets an empty status; r5 has no book and gets "1".
        assertEquals(Arrays.asList("r1=1", "r2=0", "r3=1", "r4=", "r5=1"), Arrays.asList(statuses));
        assertEquals("存在错误的单据唯一标识,请检查billIds", results.get(2).getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRecordOfAnUnknownBusinessTypeIsAnsweredAsMissingParameters() {
        ArchiveReqItemModel unknown = item("r2", "2024-03");
        unknown.setBusinessType("99");
        List<ArchiveRecordDataResult> results = ((CustomApiResult<List<ArchiveRecordDataResult>>) Host.callApi("/archive/archiveStatus",
                JSON.toJSONString(Arrays.asList(item("r1", "2024-03"), unknown)))).getData();

        // The unknown type "99" gets the missing-parameter answer, while the first item in the
        // same call is still answered on its own.
        assertEquals("1", results.get(1).getStatus());
        assertEquals("必填参数缺失", results.get(1).getMessage());
    }
}
