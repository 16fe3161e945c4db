/*
 * Sets up the rows the count tests share and writes diff-detail rows on demand. The constructor
 * empties the Store and the helpers' static id caches before saving anything. It then saves two
 * enabled orgs, a disabled one, a book type allocated only to the two enabled orgs and the voucher
 * business type, and it switches on isShowShould. diff() then saves one fpy_eafc_diffdetail row
 * for an org and period, with its four status flags.
 */
package kd.eafc.collect.formplugin.count;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.collect.helper.EafcBusinessTypeHelper;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import standin.Store;

/** Rows the diff-detail tests share: two permitted archive orgs and a disabled one, a book type, the voucher type. */
class CountFixture {

    /**
     * This is the current year followed by "-03", so the dashboard's default year includes it.
     */
    static final String MARCH = LocalDate.now().getYear() + "-03";
    /**
     * Every diff row saved by diff() carries this epoch date as its modifytime.
     */
    static final Date OLD = new Date(0L);
    DynamicObject orgA;
    DynamicObject orgB;
    DynamicObject book;
    DynamicObject voucherType;

    /** The JVM-wide number/id caches of the helpers, emptied so that each test's ids count. */
    static void clearIdCaches() throws ReflectiveOperationException {
        for (Field field : new Field[]{ShouldCollectDataHelper.class.getDeclaredField("arcOrgNumberIdMap"),
                ShouldCollectDataHelper.class.getDeclaredField("bookTypeNumberIdMap"),
                EafcBusinessTypeHelper.class.getDeclaredField("businessTypeIdMap")}) {
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    CountFixture() throws ReflectiveOperationException {
        Store.reset();
        clearIdCaches();
        // ids as large as the host's, so that they stay Long through a form's custom parameters
        orgA = save("eafc_arc_org", "id", 1_000_000_000_001L, "number", "A01", "name", "Org A", "enable", "1", "eafc_orgfield", 1L);
        orgB = save("eafc_arc_org", "id", 1_000_000_000_002L, "number", "B01", "name", "Org B", "enable", "1");
        save("eafc_arc_org", "number", "C01", "name", "Org C", "enable", "0");
        // The book is built by hand so that its eafc_allocate_org entry gets one row each for orgA
        // and orgB. Org C is left out.
        book = BusinessDataServiceHelper.newDynamicObject("eafc_book_type");
        book.set("number", "BK1");
        book.set("name", "Book 1");
        for (DynamicObject org : new DynamicObject[]{orgA, orgB}) {
            book.getDynamicObjectCollection("eafc_allocate_org").addNew().set("eafc_arcorg", org);
        }
        SaveServiceHelper.save(new DynamicObject[]{book});
        voucherType = save("eafc_business_type", "number", "PZ", "name", "记账凭证", "eafc_businesstype", 1);
        config("isShowShould", "true");
    }

    /**
     * period must be "yyyy-MM", and its first four characters become eafc_period_year. The four
     * status flags are "0" or "1" strings, given in the order should, execute, receive, archive.
     */
    DynamicObject diff(DynamicObject org, String period, String fileId, String should, String execute, String receive, String archive) {
        return save("fpy_eafc_diffdetail", "eafc_file_id", fileId, "eafc_arcorg", org.getPkValue(), "eafc_book_type", book.getPkValue(),
                "eafc_business", voucherType.getPkValue(), "eafc_period", period, "eafc_period_year", period.substring(0, 4),
                "eafc_should_status", should, "eafc_execute_status", execute, "eafc_receive_status", receive,
                "eafc_archive_status", archive, "modifytime", OLD);
    }
}
