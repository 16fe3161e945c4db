// Stand-in of the host platform's ComboProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class ComboProp extends FieldProp {
}
