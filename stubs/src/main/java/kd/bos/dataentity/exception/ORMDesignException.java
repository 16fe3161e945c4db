// Stand-in of the host's ORM design exception: a property asked of an entity that does not have it.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(message);
    }
}
