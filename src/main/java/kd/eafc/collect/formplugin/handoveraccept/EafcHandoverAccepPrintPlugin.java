/*
 * Builds custom print data for a handover-acceptance record and rewrites the source field of the
 * standard data. loadCustomData takes the data source's primary key and queries three things with
 * it: the record's zip size, its volume receive directory rows and its file receive directory
 * rows. It writes fields from these results into a single DataRowSet. afterLoadData runs on the
 * loaded rows and replaces the "source" value of one matching row with fixed text.
 */
package kd.eafc.collect.formplugin.handoveraccept;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.eafc.common.util.StringUtil;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 *
 * 套打模板扩展
 */
public class EafcHandoverAccepPrintPlugin extends AbstractPrintPlugin {

    /**
     * 构造数据
     * @param evt
     */
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        Object pkId = dataSource.getPkId();
        // Without a primary key, no row is added and the template gets no custom data.
        if(null == pkId || StringUtils.isEmpty(String.valueOf(pkId))){
            return;
        }
        QFilter qFilter =new QFilter("id", QCP.equals,pkId);
        // queryOne yields a single row, so if the entry has several lines, only one zip size
        // reaches datacount.
        DynamicObject eafcHandoveraccept = QueryServiceHelper.queryOne("eafc_handoveraccept",
                "entryentity.zipsize zipsize",qFilter.toArray());
        //卷内接收信息
        qFilter =new QFilter("receiveid", QCP.equals,pkId);
        DynamicObjectCollection eafc_volume_receivInfos = QueryServiceHelper.query("eafc_volume_receive_dir",
                "warehousingstatus,filenum,arorg.name", qFilter.toArray());
        //文件接收信息
        qFilter =new QFilter("receiveid", QCP.equals,pkId);
        DynamicObjectCollection eafc_file_receive_dirInfos = QueryServiceHelper.query("eafc_file_receive_dir",
                "receivedept,arorg.name", qFilter.toArray());
        //保存信息
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        DataRowSet dataRowSet = new DataRowSet();
        //单据头 基本信息
        if(null != eafcHandoveraccept){
            dataRowSet.put("datacount", new TextField(StringUtil.defaultString(eafcHandoveraccept.getString("zipsize"))));
            // The eight check fields all get the same fixed localized text and do not depend on
            // the queried data; they are written only when the header row was found.
            dataRowSet.put("sendauthenticity", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("receivesendauthenticity", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("sendallcheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("receiveallcheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("sendenablecheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("receiveenablecheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("sendsafecheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
            dataRowSet.put("receivesafecheck", new TextField(ResManager.loadKDString("通过", "EafcHandoverAccepPrintPlugin_0", "eafc-collect")));
        }
        // The current time is used only for the date stamp appended in receivetext.
        Date now = TimeServiceHelper.now();
        //卷内接收信息
        if(eafc_volume_receivInfos.size()>0){
            DynamicObject row = eafc_volume_receivInfos.get(0);
            int filenums=0;
            // Only rows with warehousingstatus "2" are counted; for rows (2,3), (1,5) and (2,4)
            // the sum is 3+4=7.
            for (DynamicObject info : eafc_volume_receivInfos) {
                if("2".equals(info.getString("warehousingstatus"))){
                    filenums += info.getInt("filenum");
                }
            }
            // The count sits between two fixed localized texts, so eleccount reads as the volume
            // prefix, then 7, then the item suffix.
            dataRowSet.put("eleccount",new TextField(ResManager.loadKDString("1卷","EafcHandoverAccepPrintPlugin_1","eafc-collect") +filenums+ ResManager.loadKDString("件","EafcHandoverAccepPrintPlugin_2","eafc-collect")));

        }
        //文件接收信息
        if(eafc_file_receive_dirInfos.size()>0){
            // Only the first file receive row feeds the organisation fields.
            DynamicObject row = eafc_file_receive_dirInfos.get(0);
            // The date is formatted as eight digits, year then month then day, and appended
            // directly after the department text with no separator.
            String yyyyMMdd = DateFormatUtils.format(now, "yyyyMMdd");
            // receiveorg and receivetext are both skipped when receivedept is empty, so neither
            // can appear without the other.
            if(StringUtils.isNotEmpty(row.getString("receivedept"))){
                dataRowSet.put("receiveorg", new TextField(row.getString("receivedept")));
                dataRowSet.put("receivetext", new TextField(row.getString("receivedept")+yyyyMMdd));
            }
            if(StringUtils.isNotEmpty(row.getString("arorg.name"))){
                dataRowSet.put("sendorg", new TextField(row.getString("arorg.name")));
            }
        }
        // Exactly one custom row is added per call, even when every query came back empty.
        customDataRows.add(dataRowSet);
    }

    @Override
    public void afterLoadData(AfterLoadDataEvent evt) {
        super.afterLoadData(evt);
        //覆盖系统中source的值
        List<DataRowSet> dataRowSets = evt.getDataRowSets();
        // Only the first row that has a "source" key with a value other than "A" is changed; rows
        // holding "A" keep their value.
        Optional<DataRowSet> first = dataRowSets.stream().filter(row ->
                row.containerKey("source")
                        && !"A".equals(row.getField("source").getValue())
        ).findFirst();
        if (first.isPresent()) {
            first.get().put("source", new TextField("在线接收"));
        }
    }
}
