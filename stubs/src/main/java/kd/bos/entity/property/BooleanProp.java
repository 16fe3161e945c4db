// Stand-in of the host platform's BooleanProp: a check box field type of the entity metadata.
package kd.bos.entity.property;


public class BooleanProp extends FieldProp {
}
