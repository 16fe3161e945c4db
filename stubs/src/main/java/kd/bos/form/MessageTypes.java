// Stand-in of the host platform's MessageTypes: the look of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Notice, Wait
}
