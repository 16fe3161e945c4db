/*
 * Base class for EasyExcel listeners used in a validating read. It counts data rows and gives the
 * expected header text for each bill type. It also carries an archive organization number and a
 * StoreConfigDTO result list for subclasses. invoke only counts rows, doAfterAllAnalysed does
 * nothing, and invokeHeadMap just defers to the base class.
 */
package kd.eafc.collect.formplugin.pre.easyexcel.inter;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.eafc.collect.formplugin.pre.easyexcel.entity.StoreConfigDTO;

public abstract class  ExcelValidateListener<T> extends AnalysisEventListener<T> {
    // 线程安全计数器
    private final AtomicInteger count = new AtomicInteger(0);
    // 线程安全表头存储
    protected final AtomicReference<String> actualHeaderStrRef = new AtomicReference<>();

    /**
     * Can be set only by subclasses or same-package code, through the protected setter.
     */
    private String arcOrgNum;

    /**
     * Package-private with no initializer, so it stays null until setResultList is called.
     */
    List<StoreConfigDTO> resultList;

    public abstract Class<T> getDataClass();

    public String getArcOrgNum() {
        return arcOrgNum;
    }

    protected void setArcOrgNum(String arcOrgNum) {
        this.arcOrgNum = arcOrgNum;
    }

    public List<StoreConfigDTO> getResultList() {
        return resultList;
    }

    public void setResultList(List<StoreConfigDTO> resultList) {
        this.resultList = resultList;
    }

    @Override
    public void invoke(T t, AnalysisContext analysisContext) {
        // Only counts the row; the row object is not kept or checked here.
        count.incrementAndGet();
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {
    }

    /**
     * 获取期望的表头字符串
     *
     * @param billType 单据类型
     * @return 期望的表头字符串
     */
    protected String getExpectedHeaderString(String billType) {
        // A null billType makes this switch throw NullPointerException.
        switch (billType) {
            case "eafc_invoice":
                // Each column list is looked up by resource key, so the returned text is the
                // localized value for that key.
                return ResManager.loadKDString("*发票号码,发票代码,购方/销方,发票类型,*归档组织编码(发票),归档组织名称(发票),机构问题编码(发票),*期属,*凭证字,*凭证号,*归档组织编码,归档组织名称,机构问题编码(凭证)","ExcelValidateListener_1","eafc-collect",new Object[0]);
            case "eafc_bill":
                return ResManager.loadKDString("*单据编码,单据类型,*归档组织编码(单据),归档组织名称(单据),机构问题编码(单据),*期属,*凭证字,*凭证号,*归档组织编码,归档组织名称,机构问题编码(凭证)",
                        "ExcelValidateListener_2","eafc-collect",new Object[0]);
            case "eafc_bank_receipt":
                return ResManager.loadKDString("银行流水号,*归档组织编码(回单),归档组织名称(回单),机构问题编码(回单),交易金额,交易日期,付款人户名,付款人账号,收款人户名,收款人账号,回单编号,*期属,*凭证字,*凭证号,*归档组织编码,归档组织名称,机构问题编码(凭证)",
                        "ExcelValidateListener_3","eafc-collect",new Object[0]);
            case "eafc_store_config_base":
                return ResManager.loadKDString("*库房编码,*库房名称,*密集架流水号位制,*密集架组数,*归档组织编码,库房面积,行政区划编码,详细地址,管理员工号,联系电话,描述,*是否设置区域,*档案控制策略,库房分配组织编码,区域名称,放置密集架组数,区域面积,档案柜单双面,首尾柜子,单面层数,单层节数,预设装盒数,预设宽度,规格",
                        "ExcelValidateListener_4","eafc-collect",new Object[0]);
            default:
                // Any type without a case, for example one that is only an import type elsewhere,
                // gets null.
                return null;
        }
    }

    public AtomicInteger getCount() {
        return count;
    }

    @Override
    public void invokeHeadMap(Map<Integer, String> map, AnalysisContext context) {
        // The column-index-to-title map goes straight to the base class.
        super.invokeHeadMap(map, context);
    }


}
