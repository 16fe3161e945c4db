/*
 * Validates an uploaded Excel sheet of BankVoucher rows while EasyExcel reads it. On the first row
 * it checks the sheet's header against the expected header for eafc_bank_receipt. On every row it
 * collects the non-null archive organization number, so an import may refer to at most one. After
 * all rows are read, it loads that organization from eafc_arc_org, requires the user's permitted
 * organizations to include it, and hands its number to the base listener through setArcOrgNum. The
 * fields are never cleared, so an instance holds the state of a single read.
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
import kd.eafc.collect.formplugin.pre.easyexcel.entity.BankVoucher;
import kd.eafc.collect.formplugin.pre.easyexcel.inter.ExcelValidateListener;
import kd.eafc.common.dto.perm.HasEafcPermOrgResult;
import kd.eafc.common.util.PageUtils;

public class SyncBankVoucherListener extends ExcelValidateListener<BankVoucher> {

    /**
     * Holds the distinct non-null org numbers seen so far; invoke keeps it at most one element by
     * throwing on a second distinct value.
     */
    private final Set<String> billArcOrgNum = new HashSet<>();
    private final Set<String> voucherArcOrgNum = new HashSet<>();
    /**
     * Becomes true only after a header passes; if the check throws, it stays false.
     */
    private final AtomicBoolean headerChecked = new AtomicBoolean(false);


    @Override
    public Class<BankVoucher> getDataClass() {
        return BankVoucher.class;
    }

    @Override
    public void invoke(BankVoucher data, AnalysisContext analysisContext) {
        super.invoke(data, analysisContext);
        // the header row is validated only once, on the first data row
        if (!headerChecked.get()) {
            Map<Integer, Head> headMap = analysisContext.readSheetHolder().getExcelReadHeadProperty().getHeadMap();
            // Sorts columns by index and joins the trimmed first head name of each with commas,
            // e.g. heads {1:"B", 0:" A "} give "A,B"; order and spelling must match the expected
            // string exactly.
            String headStr = headMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .map(entry -> entry.getValue().getHeadNameList().get(0))
                    .map(String::trim)
                    .collect(Collectors.joining(","));
            String expectedHeader = getExpectedHeaderString("eafc_bank_receipt");
            if (!headStr.equals(expectedHeader)) {
                throw new IllegalArgumentException(ResManager.loadKDString("模板不匹配！请上传正确的模板", "SyncBankVoucherListener_1", "eafc-collect", new Object[0]));
            }
            headerChecked.set(true);
        }

        String billOrgNum = data.getBankArcOrgNum();

        // Rows without an org number are skipped, so values A, null, A pass, while A then B throws
        // on the row carrying B.
        if (billOrgNum != null) {
            billArcOrgNum.add(billOrgNum);
            if (billArcOrgNum.size() > 1) {
                throw new IllegalArgumentException(ResManager.loadKDString("不支持一次导入多个来源单据的归档组织编码", "SyncBankVoucherListener_2", "eafc-collect", new Object[0]));
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
        super.doAfterAllAnalysed(analysisContext);
        // The permitted organization ids are fetched before the empty check, so this lookup runs
        // even when nothing is checked below.
        HasEafcPermOrgResult permOrgResult = PageUtils.hasPermOrgIds("ecollect",
                "eafc_im_project_exec_log", "47150e89000000ac");
        List<Long> hasPermOrgIds = permOrgResult.getHasPermOrgs();


        // A sheet with no data rows leaves the set empty: the count of 0 is reported as a template
        // mismatch by the caller.
        if (billArcOrgNum.isEmpty()) {
            // The set also stays empty when every row has a null org number; returning here skips
            // the permission check and leaves the base org number unset.
            return;
        }
        // Here the set holds exactly one element, so index 0 is that number.
        QFilter qFilter = new QFilter("number", "=", billArcOrgNum.toArray()[0]);
        DynamicObject[] org = BusinessDataServiceHelper.load("eafc_arc_org", "id,number", qFilter.toArray());

        // If no eafc_arc_org record has this number, nothing is thrown and setArcOrgNum is never
        // called.
        if (org.length > 0) {
            if (!hasPermOrgIds.contains(org[0].getLong("id"))) {
                throw new IllegalArgumentException(ResManager.loadKDString("当前操作人无来源单据的归档组织操作权限，无法操作导入，请先授权", "SyncBankVoucherListener_3", "eafc-collect", new Object[0]));
            }
            super.setArcOrgNum(org[0].getString("number"));
        }
    }
}
