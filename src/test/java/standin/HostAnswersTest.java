/*
 * Saves 3000 rows of one entity from 8 threads, each row setting a field named after its index, so
 * the entity's metadata grows while other threads save. Every row must then be found in Store.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The host's metadata is read and grown by many threads at once, as the receiving service's pool of savers does. */
class HostAnswersTest {

    @Test
    void threadsSavingRowsOfOneEntityLoseNone() throws Exception {
        Store.reset();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> saves = new ArrayList<>();
        for (int i = 0; i < 3000; i++) {
            // Distinct field names make each save add a new field to eafc_voucher.
            String field = "f" + i;
            saves.add(pool.submit(() -> {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eafc_voucher");
                row.set(field, 1);
                SaveServiceHelper.save(new DynamicObject[]{row});
            }));
        }
        // get() waits for each save and rethrows its failure wrapped, so a failing thread fails
        // the test instead of going unseen.
        for (Future<?> save : saves) {
            save.get();
        }
        pool.shutdown();
        assertEquals(3000, Store.select("eafc_voucher", null).size());
    }
}
