// Stand-in of the host platform's file service factory: the attachment file service of the stand-in.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attachment");

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
