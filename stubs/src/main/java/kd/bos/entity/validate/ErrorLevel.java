// Stand-in of the host platform's validation error level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
