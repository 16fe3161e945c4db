/*
 * Picks the FileSystemService implementation for a FileSystem by its type text and passes it the
 * same settings object; any other type fails with a business exception.
 */
package kd.eafc.collect.service.integrate.fs;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @desc: 按文件服务器类型创建文件服务器服务
 */
public class FileSystemFactory {

    /**
     * No instances; the class offers only the static factory method.
     */
    private FileSystemFactory() {
    }

    public static FileSystemService getFileSystemService(FileSystem fileSystem) {
        // String.valueOf keeps a null type from throwing in the switch: it becomes "null", falls
        // to the default branch and is reported as an unsupported type.
        switch (String.valueOf(fileSystem.getType())) {
            case "1":
                return new FTPServiceImpl(fileSystem);
            case "2":
                return new S3ServiceImpl(fileSystem);
            case "3":
                return new TenantServiceImpl(fileSystem);
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的文件服务器类型", "FileSystemFactory_0", "eafc-collect"));
        }
    }
}
