// Stand-in of the host platform's DecimalProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class DecimalProp extends FieldProp {
}
