package kd.eafc.common.service;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.dto.category.VolumeGenDto;

/**
 * 档案元数据生成：档号、案卷号、案卷名称、档案盒编号与名称、文件编号与名称。
 */
public interface ICustomArcMetaGen {

    /**
     * 案卷档号
     */
    String generateArchiveNumVolume(DynamicObject volume);

    /**
     * 不在案卷中的文件的档号
     */
    String generateArchiveNumFile(String entityId, DynamicObject billObj);

    /**
     * 保存文件档号（文件档号的流水号自此占用）
     */
    void saveArchiveNumFile(String entityId, DynamicObject billObj);

    /**
     * 卷内文件的档号：案卷档号加卷内顺序号
     */
    String generateArchiveNumVolumeFile(DynamicObject volumeObj, DynamicObject billObj);

    /**
     * 下一个可用的案卷号
     *
     * @param pageId    占用案卷号的页面，为空时占用到按号释放为止
     * @param takenNums 调用方已取得、尚未保存的案卷号
     */
    String generateVolumeNum(DynamicObject volume, String pageId, Collection<String> takenNums);

    /**
     * 案卷名称
     */
    String generateVolumeName(DynamicObject volumeObj, Object billId);

    /**
     * 释放占用的案卷号
     */
    void removeCacheVolumeNum(VolumeGenDto genDto, String volumeNum);

    /**
     * 案卷保存后，其案卷号不再需要占用
     */
    void saveVolumeNum(DynamicObject volumeObj);

    /**
     * 档案盒编号
     */
    String generateArchiveBoxNum(DynamicObject boxObj, DynamicObject firstObj);

    /**
     * 档案盒名称
     */
    String generateArchiveBoxName(DynamicObject boxObj, DynamicObject firstObj);

    /**
     * 档案盒删除后释放其编号
     */
    void removeArchiveBoxNums(List<Long> boxIds);

    /**
     * 文件编号
     */
    String generateFileNumber(DynamicObject billObj);

    /**
     * 文件名称
     */
    String generateFileName(DynamicObject billObj);
}
