// Stand-in of the host platform's BasedataProp: a field type of the entity metadata.
package kd.bos.entity.property;


public class BasedataProp extends FieldProp {
}
