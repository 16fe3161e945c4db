/*
 * Guards and tests a file-server configuration form. Before "save" it cancels with a tip when the
 * type field is "2" and the bucket is blank. Before "test" it cancels while the record id is still
 * 0. A test that gets past that check reaches afterDoOperation, which calls test(): the form
 * fields are copied into a FileSystem, FileSystemFactory turns it into a FileSystemService, and
 * the result of testConnect is shown as a success or error notice before the service is closed.
 */
package kd.eafc.collect.formplugin.integrate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.eafc.collect.service.integrate.fs.FileSystem;
import kd.eafc.collect.service.integrate.fs.FileSystemFactory;
import kd.eafc.collect.service.integrate.fs.FileSystemService;
import kd.eafc.common.util.StringUtil;

/**
 * @desc: 文件服务器表单插件
 */
public class FileServerFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate opt = (FormOperate) args.getSource();
        final String operateKey = opt.getOperateKey();
        switch (operateKey) {
            case "save":
                // The bucket is required only for type "2"; for any other type a blank bucket is
                // saved as is.
                if (StringUtil.equals((String) getModel().getValue("eafc_fs_type"), "2")
                        && StringUtil.isBlank((String) getModel().getValue("eafc_fs_bucket"))) {
                    getView().showTipNotification(ResManager.loadKDString("存储桶不能为空。", "FileServerFormPlugin_0", "eafc-collect"));
                    args.setCancel(true);
                }
                break;
            case "test":
                // An id equal to the Long 0 is treated as an unsaved record, so the connection
                // test runs only on a saved configuration.
                if (getModel().getValue("id").equals(0L)) {
                    getView().showTipNotification(ResManager.loadKDString("请先保存单据。", "FileServerFormPlugin_1", "eafc-collect"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        final String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "test":
                test();
                break;
            default:
                break;
        }
    }

    /**
     * 连接测试
     */
    private void test() {
        FileSystemService fileSystemService = FileSystemFactory.getFileSystemService(buildFileSystem());
        if (fileSystemService.testConnect()) {
            getView().showSuccessNotification(ResManager.loadKDString("连接成功", "FileServerFormPlugin_2", "eafc-collect"));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("连接失败", "FileServerFormPlugin_3", "eafc-collect"));
        }
        // The service is closed after the notification is queued, so each test creates and
        // releases its own service instance.
        fileSystemService.close();
    }

    private FileSystem buildFileSystem() {
        FileSystem fileSystem = new FileSystem();
        fileSystem.setType((String) getModel().getValue("eafc_fs_type"));
        fileSystem.setIp((String) getModel().getValue("eafc_fs_ip"));
        // The port value is cast to Integer, so the port field's model value must be an integer
        // type or the cast fails.
        fileSystem.setPort((Integer) getModel().getValue("eafc_fs_port"));
        fileSystem.setUser((String) getModel().getValue("eafc_fs_user"));
        fileSystem.setPassword((String) getModel().getValue("eafc_fs_pwd"));
        fileSystem.setBucket((String) getModel().getValue("eafc_fs_bucket"));
        fileSystem.setWorkDir((String) getModel().getValue("eafc_work_dir"));
        fileSystem.setNfsPath((String) getModel().getValue("eafc_nfs_path"));
        return fileSystem;
    }
}
