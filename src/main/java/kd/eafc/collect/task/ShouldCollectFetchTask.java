/*
 * Runs as a scheduled job that fetches the data that should be collected for the previous month.
 * It builds a list of source systems from the "cq" and "eas" API configuration checks, plus the
 * groups of data sources whose interface type is COUNT, and stops if that list is empty. It then
 * maps each book type number to the archive organisation numbers allocated to it.
 * ShouldCollectDataHelper.fetchData is called once per book type with the shared period, system
 * list and businessType.
 */
package kd.eafc.collect.task;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.collect.common.enums.IntegrateEnum;
import kd.eafc.collect.helper.ShouldCollectDataHelper;
import kd.eafc.common.util.DateUtils;

/**
 * @description 应归集数据获取任务
 */
public class ShouldCollectFetchTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(ShouldCollectFetchTask.class);

    /**
     * Fixed at 1 and passed unchanged to every fetchData call; nothing in this class changes it.
     */
    private Integer businessType=1;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("获取应归数据任务开始,map=" + map);
        List<String> systemList = Lists.newArrayListWithExpectedSize(3);
        if(ShouldCollectDataHelper.checkCQAPIConfig()){
            systemList.add("cq");
        }
        if(ShouldCollectDataHelper.checkEASAPIConfig()){
            systemList.add("eas");
        }
        DynamicObjectCollection systemObjs = QueryServiceHelper.query("eafc_im_ds", "group.number", new QFilter[]{new QFilter("eafc_im_dstype.number", "=", IntegrateEnum.InterfaceTypeEnum.COUNT.getVal() + "")});
        // A set removes duplicate group numbers among themselves before they are appended. It does
        // not remove duplicates against the "cq" and "eas" entries added above.
        systemList.addAll(systemObjs.stream().map(system -> system.getString("group.number")).collect(Collectors.toSet()));
        //判断是否具有api相关配置,为空则无法获取数据
        if(systemList.isEmpty()){
            logger.info("没有设置api的相关配置，任务结束");
            return ;
        }
        //获取上一期间
        String period = DateUtils.getLastMonth();
        //获取系统账套维度下的所有机构数据，依据账套分组
        Map<String, Set<String>> arcOrgBookTypeMap = this.getArcOrgBookTypeMap();
        //判断数据为空
        if(arcOrgBookTypeMap.isEmpty()){
            logger.info("没有机构数据，任务结束");
            return ;
        }
        //执行拉取数据操作
        arcOrgBookTypeMap.forEach((bookTypeNumber, arcOrgNumbers) -> {
            // Each book type is fetched separately with a one-element set, so organisations of
            // different book types are never combined in one call.
            Set<String> bookTypeNumbers = new HashSet<>(1);
            bookTypeNumbers.add(bookTypeNumber);
            ShouldCollectDataHelper.fetchData(period, Collections.emptyList(), arcOrgNumbers, bookTypeNumbers, null, this.businessType, systemList);
        });
        logger.info("获取应归数据任务结束");
    }
    private Map<String, Set<String>> getArcOrgBookTypeMap(){
        DynamicObjectCollection data = QueryServiceHelper.query("eafc_book_type", "number,eafc_allocate_org.eafc_arcorg.number", new QFilter[]{});
        // The query has no filters, so it reads every book type row. Grouping turns rows (B1, O1),
        // (B1, O2), (B2, O1) into {B1: {O1, O2}, B2: {O1}}, and the set collapses repeated
        // organisation numbers.
        return data.stream().collect(Collectors.groupingBy(v -> v.getString("number"), Collectors.mapping(k -> k.getString("eafc_allocate_org.eafc_arcorg.number"), Collectors.toSet())));
    }
}
