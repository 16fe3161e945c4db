/*
 * Checks the project list "eafc_im_project": execute runs a collection from the SourceSystem into
 * logs, sub logs, XML rows and attachments, and exedelete creates a reverse request. Each test
 * starts with an empty store, a running source and a fresh Integration, and the source is closed
 * afterwards. Collection runs in the background, so tests poll with await until the execution log
 * reaches a final status before checking results. The FTP tests reuse the server helpers of
 * FileServerFormPluginTest for contents whose files come from a file server.
 */
package kd.eafc.collect.formplugin.integrate;

import static kd.eafc.collect.common.Rows.behindTheLicenceCheck;
import static kd.eafc.collect.formplugin.integrate.Rows.await;
import static kd.eafc.collect.formplugin.integrate.Rows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.DateUtils;
import standin.Host;
import standin.SourceSystem;
import standin.Store;

/** The project list: "execute" collects the project's period from the source system, "exedelete" reverses it. */
class ProjectListTest {
    private SourceSystem source;
    private Integration it;

    @BeforeEach
    void rows() {
        Store.reset();
        source = SourceSystem.start();
        it = new Integration(source);
    }

    @AfterEach
    void stop() {
        source.close();
    }

    static List<DynamicObject> logs() {
        return Store.select("eafc_im_project_exec_log", null);
    }

    /**
     * The list is opened through behindTheLicenceCheck, the integration project is selected and
     * execute is run; the list is returned so the caller can read messages and confirmations.
     */
    private ListView execute() {
        ListView list = behindTheLicenceCheck("eafc_im_project", null);
        Host.selectRows(list, it.project.getPkValue());
        Host.operate(list, "execute", OperateOption.create());
        return list;
    }

    @Test
    void executeCollectsTheSourcesRecordsWithTheirFilesAndTheXmlOfThePage() {
        source.records.add(Integration.voucher(source, "V1", it.period));
        source.records.add(Integration.voucher(source, "V2", it.period));
        // V3 is outside the project's period, so only V1 and V2 are collected, which makes the
        // success count 2.
        source.records.add(Integration.voucher(source, "V3", "2000-01"));

        assertEquals("操作成功,请在方案执行日志页面查看进度", execute().lastNotification());

        // The run finishes after execute returns, so the test waits for status "0" before reading
        // the log.
        await(() -> "0".equals(logs().get(0).getString("eafc_exec_status")));
        DynamicObject log = logs().get(0);
        assertEquals(it.period, log.getString("eafc_period"));
        assertEquals(2, log.getInt("eafc_sucess_count"));
        assertEquals("100%", log.getString("eafc_exec_progress"));
        assertEquals(List.of("V1", "V2"), Store.select("eafc_im_proj_exec_sub_log", null).stream()
                .map(s -> s.getString("eafc_billid")).collect(Collectors.toList()));
        QFilter[] ofBatch = {new QFilter("fpy_batch_num", "=", log.getString("eafc_batch_num"))};
        // XML rows appear after the log is done, so the test waits for both rows of the batch.
        await(() -> Store.select("fpy_upload_xml_data", ofBatch).size() == 2);
        // File names are sorted because attachments are not stored in a fixed order.
        assertEquals(List.of("V1.pdf", "V2.pdf"), Store.select("eafc_upload_attachment", new QFilter[]{
                new QFilter("eafc_batch_num", "=", log.getString("eafc_batch_num"))}).stream()
                .map(a -> a.getString("eafc_filename")).sorted().collect(Collectors.toList()));
        // The period sent to the source is recorded in the request log's parameter tag.
        assertTrue(Store.select("eafc_im_ds_request_log", null).get(0).getString("eafc_request_param_tag").contains(it.period));
        assertTrue(Store.get("eafc_im_project", it.project.getPkValue()).getDate("eafc_lastexecutetime") != null);
    }

    @Test
    void aSoapSourceIsCalledAtTheSystemsAddressWithItsParametersDefaults() {
        DynamicObject list = BusinessDataServiceHelper.loadSingle("eafc_im_ds", new QFilter[]{
                new QFilter("eafc_request_url", "=", "/list")});
        // The list source becomes a SOAP call: interface type "2" at /soap, with namespace and
        // method.
        Rows.set(list, "eafc_request_url", "/soap", "eafc_interface_type", "2", "eafc_soap_type", "1",
                "eafc_ws_namespace", "urn:arc/", "eafc_ws_method", "list");
        // limit has no value from the run, so its default of 5 must appear in the request body.
        Rows.addRow(list, "eafc_entryentity_in", "eafc_req_param_name", "limit", "eafc_req_param_type", "int", "eafc_default_value", "5");
        SaveServiceHelper.save(new DynamicObject[]{list});
        source.records.add(Integration.voucher(source, "V1", it.period));

        execute();

        await(() -> "0".equals(logs().get(0).getString("eafc_exec_status")));
        assertEquals(1, logs().get(0).getInt("eafc_sucess_count"));
        assertTrue(source.requests.get(0).startsWith("POST /soap "));
        assertTrue(source.requests.get(0).contains("<limit>5</limit>"), source.requests.get(0));
    }

    @Test
    void filesOfAFileServerContentAreFetchedFromTheServer(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("V1.pdf"), "ftp".getBytes(StandardCharsets.UTF_8));
        FtpServer ftp = FileServerFormPluginTest.ftp(dir, "arc", "secret");
        try {
            DynamicObject fs = save("eafc_im_fs", "eafc_fs_type", "1", "eafc_fs_ip", "127.0.0.1", "eafc_fs_port",
                    FileServerFormPluginTest.port(ftp), "eafc_fs_user", "arc", "eafc_fs_pwd", "secret");
            // File archive type "3" with this file server makes downloads resolve on FTP; "V1.pdf"
            // is a path in the user's home rather than a source URL.
            Rows.set(it.content, "eafc_file_archivetype", "3", "eafc_fs", fs);
            SaveServiceHelper.save(new DynamicObject[]{it.content});
            JSONObject record = Integration.voucher(source, "V1", it.period);
            record.getJSONArray("file").getJSONObject(0).put("download", "V1.pdf");
            source.records.add(record);

            execute();

            await(() -> "0".equals(logs().get(0).getString("eafc_exec_status")));
            String url = Store.select("eafc_upload_attachment", new QFilter[]{
                    new QFilter("eafc_batch_num", "=", logs().get(0).getString("eafc_batch_num"))}).get(0).getString("eafc_fileurl");
            // The stored attachment must hold the bytes read from FTP, not those the source
            // registered.
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                assertEquals("ftp", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } finally {
            ftp.stop();
        }
    }

    @Test
    void aFileMissingOnTheFileServerFailsTheRunInsteadOfArchivingItEmpty(@TempDir Path dir) throws Exception {
        // No V1.pdf is written to the home folder, so the download finds no file.
        FtpServer ftp = FileServerFormPluginTest.ftp(dir, "arc", "secret");
        try {
            Rows.set(it.content, "eafc_file_archivetype", "3", "eafc_fs", save("eafc_im_fs", "eafc_fs_type", "1",
                    "eafc_fs_ip", "127.0.0.1", "eafc_fs_port", FileServerFormPluginTest.port(ftp), "eafc_fs_user", "arc", "eafc_fs_pwd", "secret"));
            SaveServiceHelper.save(new DynamicObject[]{it.content});
            JSONObject record = Integration.voucher(source, "V1", it.period);
            record.getJSONArray("file").getJSONObject(0).put("download", "V1.pdf");
            source.records.add(record);

            execute();

            // The wait accepts either final status so the assertion below can tell them apart
            // instead of the wait never ending.
            await(() -> List.of("0", "5").contains(logs().get(0).getString("eafc_exec_status")));
            assertEquals("5", logs().get(0).getString("eafc_exec_status"));
        } finally {
            ftp.stop();
        }
    }

    @Test
    void executeWarnsWhileARunIsOpenAndAsksBeforeRunningAgain() {
        // A log at status "3" for the project makes execute show only a message and create no log.
        DynamicObject running = save("eafc_im_project_exec_log", "eafc_project", it.project, "eafc_exec_status", "3");
        ListView list = execute();
        assertEquals(1, list.messages.size());
        assertEquals(1, logs().size());

        // At status "2" execute asks first; after Yes it creates a second log.
        running.set("eafc_exec_status", "2");
        SaveServiceHelper.save(new DynamicObject[]{running});
        list = execute();
        assertEquals("该方案已执行，重新执行将会全量覆盖已归档数据，是否继续执行？", list.confirms.get(0).message);
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("操作成功,请在方案执行日志页面查看进度", list.lastNotification());
        assertEquals(2, logs().size());
    }

    @Test
    void theProjectAndExecutionLogListsAreRefusedByTheLicenceCheck() {
        for (String list : new String[]{"eafc_im_project_list", "eafc_im_project_exec_log_list"}) {
            FormView view = Host.open(list);
            // Opened directly, without the licence check, both list forms cancel with a message.
            assertTrue(!view.opened && view.cancelMessage != null, list);
        }
    }

    @Test
    void listShowsSharedProjectsAndThoseOfTheUsersOrgWithTheirStrategy() {
        // P2 is strategy "2" from another org and must be hidden; P3 belongs to the user's org and
        // is listed after the integration project, whose strategy is "1".
        save("eafc_im_project", "number", "P2", "fpy_ctrlstrategy", "2", "createorg", save("bos_org", "number", "X"));
        DynamicObject own = save("eafc_im_project", "number", "P3", "fpy_ctrlstrategy", "2",
                "createorg", save("bos_org", "id", RequestContext.get().getOrgId(), "number", "ME"));
        ListView list = behindTheLicenceCheck("eafc_im_project", null);
        assertEquals(List.of(it.project.getPkValue(), own.getPkValue()), list.rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // The column shows the strategy's display text, one entry per listed row.
        assertEquals(List.of("全局共享", "按组织分配"), Host.showColumn(list, "fpy_ctrlstrategy"));
    }

    @Test
    void aProjectMustBeAuditedEnabledAndHaveOrgsToRun() {
        // A disabled project is refused first; once enabled, an empty org entry is refused;
        // neither attempt creates a log.
        it.project.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{it.project});
        assertEquals("未启用的数据不能立即执行。", execute().lastNotification());
        it.project.set("enable", "1");
        it.project.getDynamicObjectCollection("eafc_entryentity_org").clear();
        SaveServiceHelper.save(new DynamicObject[]{it.project});
        assertEquals("归档组织为空", execute().lastNotification());
        assertTrue(logs().isEmpty());
    }

    @Test
    void exeDeleteAsksThenReversesTheLastRunsCollectedBills() {
        ListView list = behindTheLicenceCheck("eafc_im_project", null);
        Host.selectRows(list, it.project.getPkValue());
        Host.operate(list, "exedelete", OperateOption.create());
        Host.answerConfirm(list, MessageBoxResult.Yes);
        // With no last execute time and no collected bills, there is nothing to reverse.
        assertEquals("执行反归档失败:没有反归档的数据", list.lastNotification());

        // A last execute time of yesterday plus a log with a sub log for V1 gives the reversal one
        // bill to work on.
        it.project.set("eafc_lastexecutetime", DateUtils.addDay(new Date(), -1));
        SaveServiceHelper.save(new DynamicObject[]{it.project});
        DynamicObject log = save("eafc_im_project_exec_log", "eafc_project", it.project, "eafc_exec_status", "2", "eafc_sucess_count", 1,
                "eafc_arcorg", it.org, "eafc_book_type", it.book, "eafc_content", it.content, "eafc_period", it.period);
        save("eafc_im_proj_exec_sub_log", "eafc_pro_logid", log.getPkValue(), "eafc_content", it.content, "eafc_billid", "V1", "eafc_status", "0");
        Host.operate(list, "exedelete", OperateOption.create());
        Host.answerConfirm(list, MessageBoxResult.Yes);
        assertEquals("操作成功,请在在线接收日志中查看记录", list.lastNotification());
        DynamicObject reverse = Store.select("eafc_archive_log", null).get(0);
        // The reverse request is an archive log of request type "2" carrying the source system's
        // name.
        assertEquals("2", reverse.getString("fpy_request_type"));
        assertEquals("源系统", reverse.getString("eafc_source_system"));
    }
}
