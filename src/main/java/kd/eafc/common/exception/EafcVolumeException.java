/*
 * Unchecked exception carrying only a message, so it passes up through callers without a throws
 * clause.
 */
package kd.eafc.common.exception;

/**
 * Files cannot be linked to or split from a volume. Every caller catches it and shows or
 * rethrows its message.
 */
public class EafcVolumeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EafcVolumeException(String message) {
        super(message);
    }
}
