/*
 * Checks the file-server form "eafc_im_fs": its "test" operation against a real FTP server or an
 * ObjectStore rooted in a temporary folder, and the rules that save and test apply to records of
 * type "2". Each test saves a record through openFs, opens it, drives operations through Host and
 * reads the notifications the view collected in arrival order. ProjectListTest reuses ftp and port
 * to give a collection content a file server. Store.reset runs before every test, so records saved
 * by one test never show up in the next.
 */
package kd.eafc.collect.formplugin.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.ObjectStore;
import standin.Store;

class FileServerFormPluginTest {

    /**
     * JUnit makes a fresh folder for each test; it is the FTP user's home or the object store's
     * root.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** Starts an FTP server on loopback with one user whose home is the folder; the caller stops it. */
    static FtpServer ftp(Path home, String user, String password) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the operating system pick a free port, so the real port has to be read back
        // through port after the server starts.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser u = new BaseUser();
        u.setName(user);
        u.setPassword(password);
        u.setHomeDirectory(home.toString());
        // WritePermission is the user's only authority, which lets the user write as well as read
        // in the home folder.
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        // The user manager starts empty; the save below adds the one account the tests log in
        // with.
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(u);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    static int port(FtpServer server) {
        // The cast is needed because the FtpServer interface does not expose its listeners, and
        // "default" must match the name given to addListener in ftp.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }

    private static FormView openFs(Object... keyValues) {
        DynamicObject fs = BusinessDataServiceHelper.newDynamicObject("eafc_im_fs");
        // keyValues alternates field name and value, so an odd-length array throws on its last
        // key.
        for (int i = 0; i < keyValues.length; i += 2) {
            fs.set((String) keyValues[i], keyValues[i + 1]);
        }
        // The record is saved first so it has a primary key, which the form is opened by and which
        // the test operation requires.
        SaveServiceHelper.save(new DynamicObject[]{fs});
        return kd.eafc.collect.common.Rows.open("eafc_im_fs", fs.getPkValue());
    }

    @Test
    void ftpConnectionTestLogsInToTheServerOfTheForm() throws Exception {
        FtpServer server = ftp(dir, "arc", "secret");
        try {
            FormView view = openFs("eafc_fs_type", "1", "eafc_fs_ip", "127.0.0.1", "eafc_fs_port", port(server),
                    "eafc_fs_user", "arc", "eafc_fs_pwd", "secret");
            Host.operate(view, "test", OperateOption.create());
            // Index 0 holds the first test's result and index 1 the second's, because
            // notifications keeps every message in order.
            assertEquals("success:连接成功", view.notifications.get(0));

            // Only the form value changes and the record is not saved again, so the failure shows
            // that the test uses the password currently on the form.
            Host.setValue(view, "eafc_fs_pwd", "wrong");
            Host.operate(view, "test", OperateOption.create());
            assertEquals("error:连接失败", view.notifications.get(1));
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it listening.
            server.stop();
        }
    }

    @Test
    void s3ConnectionTestChecksTheBucket() throws Exception {
        // The bucket exists as a folder under the store root; "missing" is never created, so the
        // second test run fails.
        Files.createDirectories(dir.resolve("archive"));
        try (ObjectStore s3 = ObjectStore.start(dir)) {
            FormView view = openFs("eafc_fs_type", "2", "eafc_fs_ip", "127.0.0.1", "eafc_fs_port", s3.port(),
                    "eafc_fs_user", "key", "eafc_fs_pwd", "secret", "eafc_fs_bucket", "archive");
            Host.operate(view, "test", OperateOption.create());
            assertEquals("success:连接成功", view.notifications.get(0));

            Host.setValue(view, "eafc_fs_bucket", "missing");
            Host.operate(view, "test", OperateOption.create());
            assertEquals("error:连接失败", view.notifications.get(1));
        }
    }

    @Test
    void saveOfAnS3ServerNeedsABucketAndTestNeedsASavedRecord() {
        // A new form has no primary key until a save succeeds.
        FormView view = Host.open("eafc_im_fs");
        Host.setValue(view, "eafc_fs_type", "2");
        Host.operate(view, "save", OperateOption.create());
        assertEquals("tip:存储桶不能为空。", view.notifications.get(0));
        // The failed save wrote nothing, so the store still holds no rows.
        assertEquals(0, Store.select("eafc_im_fs", null).size());

        Host.operate(view, "test", OperateOption.create());
        // The test operation on the unsaved form is refused with a message rather than a
        // connection attempt.
        assertEquals("请先保存单据。", view.lastNotification());

        Host.setValue(view, "eafc_fs_bucket", "archive");
        Host.operate(view, "save", OperateOption.create());
        // Once a bucket is set, the same save goes through and the record gets a key.
        assertNotNull(Store.select("eafc_im_fs", null).get(0).getPkValue());
    }
}
