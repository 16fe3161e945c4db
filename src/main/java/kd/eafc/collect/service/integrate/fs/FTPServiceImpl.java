/*
 * Downloads files from the FTP server described by a FileSystem and tests whether connect and
 * login succeed. Each operation opens its own connection through getFtpClient and ends with close.
 * Because that client is kept in a shared field, one instance should run one operation at a time.
 */
package kd.eafc.collect.service.integrate.fs;

import java.io.IOException;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPServiceImpl implements FileSystemService {
    private static final Log log = LogFactory.getLog(FTPServiceImpl.class);
    /**
     * Replaced on every getFtpClient call. close acts on the most recent client.
     */
    private FTPClient ftpClient = null;
    private FileSystem fileSystem;

    public FTPServiceImpl(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public void getObject(String filePath, OutputStream out) {
        try {
            // Opens a fresh connection per download and closes it in finally. Failures are logged
            // and thrown to the caller as KDBizException.
            if (!getFtpClient().retrieveFile(filePath, out)) {
                // retrieveFile reports a refused transfer by returning false instead of throwing,
                // so that case is turned into an error here.
                throw new KDBizException(ResManager.loadKDString("下载文件失败", "FTPServiceImpl_1", "eafc-collect"));
            }
        } catch (Exception e) {
            log.error("下载文件{}异常:{}", filePath, e);
            throw e instanceof KDBizException ? (KDBizException) e
                    : new KDBizException(ResManager.loadKDString("下载文件失败", "FTPServiceImpl_1", "eafc-collect"));
        } finally {
            close();
        }
    }

    @Override
    public boolean testConnect() {
        // Gives true only if connect, login and setup all complete. A rejected login throws, so it
        // gives false.
        try {
            getFtpClient();
        } catch (Exception e) {
            return false;
        } finally {
            close();
        }
        return true;
    }

    @Override
    public void close() {
        // Logs out first, then disconnects in finally so the socket closes even if logout fails.
        // Either failure is only logged.
        try {
            if (null != ftpClient) {
                ftpClient.logout();
            }
        } catch (Exception e) {
            log.error("关闭失败", e);
        } finally {
            if (null != ftpClient) {
                try {
                    ftpClient.disconnect();
                } catch (IOException e) {
                    log.error("关闭失败", e);
                }
            }
        }
    }

    private FTPClient getFtpClient() throws Exception {
        ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(30000); //连接超时时间：30秒
        ftpClient.setDefaultTimeout(30000); //默认超时时间：30秒
        ftpClient.connect(fileSystem.getIp(), fileSystem.getPort());

        // The data-transfer timeout is in milliseconds and defaults to 600000, which is ten
        // minutes, against 30 seconds for connecting and replies.
        String ftpDataTimeOut = ConfigHelper.getValueIfEmpty("eafc_ftp_datatimeout", "600000");
        ftpClient.setDataTimeout(Integer.parseInt(ftpDataTimeOut));

        ftpClient.login(fileSystem.getUser(), fileSystem.getPassword());
        // The reply code of the login decides success. On a non-positive reply the socket is
        // closed and bad credentials are reported.
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
            log.error("用户名或密码错误");
            ftpClient.disconnect();
            throw new KDBizException(ResManager.loadKDString("用户名或密码错误", "FTPServiceImpl_0", "eafc-collect"));
        }
        log.info("FTP连接成功");
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        ftpClient.enterLocalPassiveMode();

        //设置中文编码格式
        String localCharset = "GBK";
        // If the server accepts "OPTS UTF8 ON", control commands and paths use UTF-8. Otherwise
        // GBK is kept.
        if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) {
            localCharset = "UTF-8";
        }
        ftpClient.setControlEncoding(localCharset);

        // Lets passive data connections go to a host other than the control connection's host.
        ftpClient.setRemoteVerificationEnabled(false);
        ftpClient.changeWorkingDirectory(StringUtil.defaultString(fileSystem.getWorkDir(), "/"));
        return ftpClient;
    }
}
