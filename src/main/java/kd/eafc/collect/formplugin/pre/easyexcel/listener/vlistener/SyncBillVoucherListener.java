/*
 * Validates an uploaded Excel sheet of BillVoucher rows during an EasyExcel read. The first row
 * triggers a one-time comparison of the sheet's header with the expected header for eafc_bill.
 * Each row adds its non-null bill archive organization number to a set that may never hold two
 * values. Once reading ends, that single number is looked up in eafc_arc_org and checked against
 * the organizations the current user is permitted for, and the found number is passed to the base
 * class through setArcOrgNum.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.listener.vlistener;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.metadata.Head;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.BillVoucher;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.PageUtils;

public class SyncBillVoucherListener extends ExcelValidateListener<BillVoucher> {

    /**
     * Holds the distinct non-null org numbers read so far; a second distinct value makes invoke
     * throw, so it never grows past one.
     */
    private final Set<String> billArcOrgNum = new HashSet<>();
    /**
     * Set only after the header matches; a failed check leaves it false.
     */
    private final AtomicBoolean headerChecked = new AtomicBoolean(false);


    @Override
    public Class<BillVoucher> getDataClass() {
        return BillVoucher.class;
    }

    @Override
    public void invoke(BillVoucher data, AnalysisContext analysisContext) {
        super.invoke(data, analysisContext);
        // the header row is validated only once, on the first data row
        if (!headerChecked.get()) {
            Map<Integer, Head> headMap = analysisContext.readSheetHolder().getExcelReadHeadProperty().getHeadMap();
            // Orders columns by index, takes each column's first head name trimmed, and joins them
            // with commas: heads {0:"X ", 1:"Y"} yield "X,Y", which must equal the expected string
            // exactly.
            String headStr = headMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> entry.getValue().getHeadNameList().get(0))
                    .map(String::trim)
                    .collect(Collectors.joining(","));
            String expectedHeader = getExpectedHeaderString("eafc_bill");
            if (!headStr.equals(expectedHeader)) {
                throw new IllegalArgumentException(ResManager.loadKDString("模板不匹配！请上传正确的模板", "SyncBillVoucherListener_1", "eafc-collect", new Object[0]));
            }
            headerChecked.set(true);
        }

        String billOrgNum = data.getBillArcOrgNum();

        // Null org numbers are ignored, so rows A, null, A pass and rows A, B fail on the row with
        // B.
        if (billOrgNum != null) {
            billArcOrgNum.add(billOrgNum);
            if (billArcOrgNum.size() > 1) {
                throw new IllegalArgumentException(ResManager.loadKDString("不支持一次导入多个来源单据的归档组织编码", "SyncBillVoucherListener_2", "eafc-collect", new Object[0]));
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        super.doAfterAllAnalysed(analysisContext);
        // This permission lookup runs before the empty check, so it happens even when the method
        // returns early.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("ecollect",
                "eafc_im_project_exec_log", "47150e89000000ac");
        List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();

        // A sheet with no data rows leaves the set empty: the count of 0 is reported as a template
        // mismatch by the caller.
        if (billArcOrgNum.isEmpty()) {
            // The set is also empty when each row's org number is null; returning here skips the
            // permission check and never sets the base org number.
            return;
        }
        // Exactly one element remains at this point, so index 0 is it.
        QFilter qFilter = new QFilter("number", "=", billArcOrgNum.toArray()[0]);
        DynamicObject[] org = BusinessDataServiceHelper.load("eafc_arc_org", "id,number", qFilter.toArray());

        // An org number with no matching eafc_arc_org record raises nothing and leaves
        // setArcOrgNum uncalled.
        if (org.length > 0) {
            if (!hasPermOrgIds.contains(org[0].getLong("id"))) {
                throw new IllegalArgumentException(ResManager.loadKDString("当前操作人无来源单据的归档组织操作权限，无法操作导入，请先授权", "SyncBillVoucherListener_3", "eafc-collect", new Object[0]));
            }
            super.setArcOrgNum(org[0].getString("number"));
        }
    }
}
