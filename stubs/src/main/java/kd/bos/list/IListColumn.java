// Stand-in of the host platform's list column interface.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    String getEntityName();

    LocaleString getCaption();

    String getTextAlign();

    int getVisible();

    void setVisible(int visible);

    /** Whether the column shows a field of the entity's head (not of an entry). */
    default boolean isHeaderField() {
        return true;
    }
}
