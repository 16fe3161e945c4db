// Stand-in of the host platform's MulBasedataProp: a multi-select base-data field, one row per chosen object
// with the object under "fbasedataid".
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
}
