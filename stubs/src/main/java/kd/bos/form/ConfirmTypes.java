// Stand-in of the host platform's ConfirmTypes: the look of a confirm.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Delete, Save, Fail, Wait, Query
}
