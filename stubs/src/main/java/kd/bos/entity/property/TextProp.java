// Stand-in of the host platform's TextProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class TextProp extends FieldProp {
}
