/*
 * Reads files by path through the platform's attachment file service and opens no connection of
 * its own. getObject streams a file into the caller's stream, testConnect probes the configured
 * work directory, and close does nothing. The FileSystem settings are used only for that work
 * directory.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * @desc: 租户文件服务，按文件路径读取（采集时由上传服务按路径取文件，不经临时文件）
 */
public class TenantServiceImpl implements FileSystemService {
    private static final Log log = LogFactory.getLog(TenantServiceImpl.class);
    private final FileSystem fileSystem;
    /**
     * Obtained once when the instance is built and shared by every call on it.
     */
    private final FileService fileService = FileServiceFactory.getAttachmentFileService();

    public TenantServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        // try-with-resources closes the input stream on success and on failure; the caller's
        // output stream is left open for the caller to close.
        try (InputStream in = fileService.getInputStream(filePath)) {
            IOUtils.copy(in, out);
        } catch (Exception e) {
            log.error("下载文件{}异常:{}", filePath, e);
            // Any failure, whether opening the path or copying, reaches the caller as an unchecked
            // exception that names the path and keeps the cause.
            throw new RuntimeException("下载文件" + filePath + "异常", e);
        }
    }

    @Override
    public boolean testConnect() {
        try {
            // The result of exists is not read: a call that returns without throwing counts as
            // connected, whether or not the directory is there.
            fileService.exists(fileSystem.getWorkDir() == null ? "/" : fileSystem.getWorkDir());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void close() {
        // 租户文件服务无连接需要关闭
    }
}
