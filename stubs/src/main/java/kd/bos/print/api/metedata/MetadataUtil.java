// Stand-in of the host platform's print metadata helper: a print template's metadata is the layout that ships
// for its id (forms/<id>.json); with none, there is no such template.
package kd.bos.print.api.metedata;

import standin.Layout;

public class MetadataUtil {
    public static Object getMetadata(String tplId) {
        return tplId == null ? null : Layout.of(tplId);
    }
}
