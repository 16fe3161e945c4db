// Stand-in of the host platform's IntegerProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class IntegerProp extends FieldProp {
}
