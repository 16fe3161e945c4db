// Stand-in of the host platform's ShowType: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, InCurrentForm, NonModal, Floating, NewTabPage, ConfirmModal, InnerContainer
}
