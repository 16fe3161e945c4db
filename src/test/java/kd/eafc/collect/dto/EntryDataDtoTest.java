/*
 * Checks the paged voucher-tree data of EntryDataVolDto and EntryDataHisDto, both of which read
 * their filters from the view's page cache. Setup saves two vouchers in one volume and links only
 * PZ-1 to bill FK-7 of business type DY through eafc_voucher_bill. It then caches a filter map
 * asking for DY, that volume and FK-7. Each dto should therefore return a single entry, the
 * voucher whose linked bill matches, and leave out PZ-2.
 */
package kd.eafc.collect.dto;

import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The voucher-tree pages of a volume and of an archiving batch, filtered by a linked business type through raw SQL. */
class EntryDataDtoTest {
    private DynamicObject volume;
    private DynamicObject withBill;
    private FormView view;

    @BeforeEach
    void reset() throws Exception {
        Store.reset();
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "name", "记账凭证");
        DynamicObject dy = save("eafc_business_type", "number", "DY", "name", "单据");
        volume = save("eafc_volume", "eafc_archivenum", "V-1");
        withBill = save("eafc_voucher", "eafc_business", pz, "eafc_volume_relationid", volume.getPkValue(), "eafc_file_code", "PZ-1");
        save("eafc_voucher", "eafc_business", pz, "eafc_volume_relationid", volume.getPkValue(), "eafc_file_code", "PZ-2");
        DynamicObject bill = save("eafc_bill", "eafc_business", dy, "eafc_file_code", "FK-7");
        save("eafc_voucher_bill", "eafc_voucherid", withBill.getPkValue(), "eafc_billid", bill.getPkValue());
        view = Host.open("eafc_archive_box_view");
        HashMap<String, Object> filters = new HashMap<>();
        filters.put("eafc_business_type_f", "DY");
        filters.put("eafc_volume_relationid_f", volume.getPkValue());
        filters.put("eafc_file_code_f", "FK-7");
        // The map is Java-serialised and then Base64-encoded, because CACHE_FILTER_SER_TAB holds
        // it as a string in the page cache.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(filters);
        }
        view.getPageCache().put(AbstractEntryDataDto.CACHE_FILTER_SER_TAB, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    private static List<String> basePks(DynamicObjectCollection rows) {
        // eafc_base_pk holds the voucher's primary key as text, so expected ids are compared
        // through String.valueOf.
        return rows.stream().map(r -> r.getString("eafc_base_pk")).collect(Collectors.toList());
    }

    @Test
    void volumePageListsTheVouchersWhoseBillsMatchTheFilter() {
        // With a page size of 10 and one matching entry there is exactly one page.
        EntryDataVolDto dto = new EntryDataVolDto(view, new DynamicObjectType("tree_entry"), 10);
        assertEquals(1, dto.getEntryCount());
        DynamicObjectCollection page = dto.getCurrentPageData(1);
        assertTrue(basePks(page).contains(String.valueOf(withBill.getPkValue())), String.valueOf(page));
        assertEquals(1, dto.getTotalPage());
    }

    @Test
    void historyPageListsTheSameVouchersOfTheBatch() {
        // Same view and filters, with batch FA-1; the test expects the same single voucher.
        EntryDataHisDto dto = new EntryDataHisDto(view, new DynamicObjectType("tree_entry"), 10, "FA-1");
        assertEquals(1, dto.getEntryCount());
        assertTrue(basePks(dto.getCurrentPageData(1)).contains(String.valueOf(withBill.getPkValue())));
    }
}
