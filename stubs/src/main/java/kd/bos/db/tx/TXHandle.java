// Stand-in of the host platform's transaction handle. The stand-in's store writes at once and keeps no undo log,
// so a transaction only frames the code inside it, which runs as it is; markRollback keeps nothing back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        // nothing to undo: every write has already reached the store
    }

    @Override
    public void close() {
        // the scope ends; nothing is pending
    }
}
