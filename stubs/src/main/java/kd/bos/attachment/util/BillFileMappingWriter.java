// Stand-in of the host platform's bill-file mapping writer. The stand-in keeps no separate mapping table: a
// path's file lives in the attachment file service, so removing its mapping removes that file.
package kd.bos.attachment.util;

import kd.bos.fileservice.FileServiceFactory;

public class BillFileMappingWriter {
    public static void removeMappingRecord(String path, String type) {
        FileServiceFactory.getAttachmentFileService().delete(path);
    }
}
