/*
 * Business exception for failures in building or storing files; it carries only a message, passed
 * to KDBizException.
 */
package kd.eafc.common.exception;

import kd.bos.exception.KDBizException;

/**
 * A file could not be built or stored; the message is shown to the user.
 */
public class EafcFileException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public EafcFileException(String message) {
        super(message);
    }
}
