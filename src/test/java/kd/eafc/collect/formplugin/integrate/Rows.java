/*
 * Builds rows for the integration tests and waits for background work. save delegates to the
 * common Rows, set and addRow fill objects from alternating key and value arguments, and await
 * polls a condition until it holds or time runs out.
 */
package kd.eafc.collect.formplugin.integrate;

import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Rows the integration tests make. */
public final class Rows {
    private Rows() {
    }

    /**
     * Delegates, so tests in this package can static-import save from here.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        return kd.eafc.collect.common.Rows.save(entity, keyValues);
    }

    /**
     * keyValues alternate key and value. An odd length throws ArrayIndexOutOfBoundsException on
     * the last key, and a non-String key throws ClassCastException.
     */
    public static DynamicObject set(DynamicObject obj, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /** Adds a row to an entry of the object (not saved). */
    public static DynamicObject addRow(DynamicObject obj, String entry, Object... keyValues) {
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
        // The row is built from the collection's own type, so it carries the entry's properties.
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(set(row, keyValues));
        return row;
    }

    /** Waits (at most 20 s) for work the code hands to the host's thread pools. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms. A condition that turns true after 120 ms is first seen on the fourth
        // check, at about 150 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the caller can still see the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
