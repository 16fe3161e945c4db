/*
 * Plain holder of one file server's connection settings, filled through setters and read by the
 * services FileSystemFactory builds. The type text picks the implementation ("1", "2" or "3"), and
 * the chosen implementation reads the fields it needs; fields it does not read may stay null.
 */
package kd.eafc.collect.service.integrate.fs;

/**
 * @desc: 文件服务器连接信息（eafc_im_fs）
 */
public class FileSystem {
    /** 1 FTP, 2 S3 (MinIO), 3 租户文件服务 */
    private String type;
    private String ip;
    private Integer port;
    private String user;
    private String password;
    private String bucket;
    /**
     * TenantServiceImpl.testConnect probes this path, and uses "/" when it is null.
     */
    private String workDir;
    private String nfsPath;

    /**
     * May return null; FileSystemFactory turns null into the text "null", which matches no type.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public String getNfsPath() {
        return nfsPath;
    }

    public void setNfsPath(String nfsPath) {
        this.nfsPath = nfsPath;
    }
}
