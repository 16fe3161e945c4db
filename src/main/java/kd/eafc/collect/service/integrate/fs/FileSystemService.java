/*
 * Contract each file server implementation fulfils: download a path into a stream, probe the
 * connection, and release what the implementation holds.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.OutputStream;

/**
 * @desc: 文件服务器服务
 */
public interface FileSystemService {

    /**
     * 下载文件到输出流
     */
    void getObject(String filePath, OutputStream out);

    /**
     * 连接测试
     */
    boolean testConnect();

    /**
     * The tenant implementation holds no connection and does nothing here.
     */
    void close();
}
