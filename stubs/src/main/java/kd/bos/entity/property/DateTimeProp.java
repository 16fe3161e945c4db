// Stand-in of the host platform's DateTimeProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class DateTimeProp extends FieldProp {
}
