// Stand-in of the host platform's list column: its field key and visibility (a ListVisible value).
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private int visible = 1;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    private String entityName;
    private kd.bos.dataentity.entity.LocaleString caption;
    private String textAlign = "default";

    @Override
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption == null ? new kd.bos.dataentity.entity.LocaleString(listFieldKey) : caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }
}
