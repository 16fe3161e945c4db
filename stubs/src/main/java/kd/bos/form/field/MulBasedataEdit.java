// Stand-in of the host platform's multi-select base-data field control: a base-data field whose picker returns
// several objects.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
