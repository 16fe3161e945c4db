package kd.eafc.common.service;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.category.CategoryScheme;

/**
 * 案卷服务：卷内文件的拆出，案卷的文件信息、流水号、册号。
 */
public interface IVolumeService {

    /**
     * 将文件从所在案卷中拆出，文件回到暂存状态，返回拆出成功的文件 id
     */
    List<Object> splitFileAndBook(Collection<Long> fileIds);

    /**
     * 将文件从所在案卷中拆出并置为给定的数据状态，返回拆出成功的文件 id
     */
    List<Object> splitFileAndBook(Collection<Long> fileIds, String dataStatus);

    /**
     * 按卷内文件更新案卷信息：分类、密级、保管期限、起止日期、凭证号范围、件数、页数
     *
     * @param fileObjs 卷内文件，为空时按案卷查询
     */
    void updateVolumeFileInfo(CategoryScheme categoryScheme, DynamicObject[] fileObjs, DynamicObject volumeObj,
                              DynamicObject arcOrgObj, DynamicObject bookTypeObj, DynamicObject businessObj);

    /**
     * 未编案卷号的案卷补编案卷号
     */
    void updateVolumesNumInfo(DynamicObject[] volumeObjs);

    /**
     * 重排案卷所在期间的册号与总册数
     *
     * @param includeSelf true 时案卷本身计入期间（保存），false 时不计入（删除）
     */
    void updateVolumesBookInfo(DynamicObject[] volumeObjs, boolean includeSelf);

    /**
     * 按卷内文件刷新案卷信息
     */
    void updateVolumeInfo(List<Long> volumeIds);
}
