/*
 * Checks that receiveBoxAttachment files a voucher into the box the receiving machine reports for
 * it, and leaves a voucher the machine has not boxed alone. Each test starts from an empty Store,
 * points both configured URLs at a fresh ReceiveBoxServer, and stops that server afterwards.
 */
package kd.eafc.collect.service.impl;

import static kd.eafc.collect.common.Rows.config;
import static kd.eafc.collect.common.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.ReceiveBoxServer;
import standin.Store;

/** The receiving machine: a bill it has put into a box is boxed here too. */
class ReceiveBoxServiceTest {

    private final ReceiveBoxServer machine = new ReceiveBoxServer();

    @BeforeEach
    void rows() {
        Store.reset();
        config("receive_box_auth_url", machine.url());
        // The auth URL is the machine's bare base URL, while the box lookup URL adds /bill/box to
        // it.
        config("receive_box_url", machine.url() + "/bill/box");
    }

    @AfterEach
    void stop() {
        machine.stop();
    }

    @Test
    void aBillTheMachineBoxedIsPutIntoThatBox() {
        DynamicObject bill = save("eafc_voucher", "eafc_uniqueid", "V1", "eafc_entity_status", "1");
        save("eafc_voucher", "eafc_uniqueid", "V2", "eafc_entity_status", "1");
        // Only V1 is registered with the machine, so V2 is the case with no box.
        machine.put("V1", "BOX-1");

        new ReceiveBoxServiceImpl().receiveBoxAttachment("V1");
        new ReceiveBoxServiceImpl().receiveBoxAttachment("V2");

        // Exactly one box row and one eafc_bill_box row, with changed statuses on V1, show that
        // the V2 call wrote nothing.
        List<DynamicObject> boxes = Store.select("eafc_voucher_soft_box", null);
        assertEquals(1, boxes.size());
        assertEquals("BOX-1", boxes.get(0).getString("eafc_box_num"));
        assertEquals("3", Store.get("eafc_voucher", bill.getPkValue()).getString("eafc_box_status"));
        assertEquals("2", Store.get("eafc_voucher", bill.getPkValue()).getString("eafc_entity_status"));
        assertEquals(1, Store.select("eafc_bill_box", null).size());
    }
}
