// Stand-in of the host platform's client proxy of a view: the control properties sent to the client, kept on the view.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);

    Object getFieldProperty(String key, String property);
}
