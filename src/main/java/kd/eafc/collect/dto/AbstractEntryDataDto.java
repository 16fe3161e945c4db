/*
 * Base for paged loaders of tree entries shown in a form view. The constructor restores the filter
 * map saved in the view's page cache, picks the business type from it (default "PZ") and fills
 * busMap. Subclasses supply getCurrentPageData; the count and paging getters read count and
 * dataPager, which this class never assigns. Static helpers store and restore the current
 * ArcCollectionDataDto in the page cache as a serialized Base64 string. Above 10 MB that string is
 * GZIP-compressed, re-encoded and prefixed with "GZ:" so the reader can tell the two forms apart.
 * Nested classes hold base-data lookups per field and SQL text with its bound values.
 */
package kd.eafc.collect.dto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.eafc.common.dto.archive.ArcCollectionDataDto;
import kd.eafc.common.dto.query.DataPager;
import kd.eafc.common.util.PageUtils;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.archive.ArchiveUtil;

/**
 * @description 凭证树分页加载 实际数据类
 */
public abstract class AbstractEntryDataDto {

    private static final Log log = LogFactory.getLog(AbstractEntryDataDto.class);
    
    // 定义压缩阈值常量（10MB，单位：字节）
    private static final int GZIP_THRESHOLD = 10 * 1024 * 1024;
    // 添加压缩标识前缀
    private static final String GZIP_PREFIX = "GZ:";

    /**
     * Its page cache supplies the saved filters and holds the cached tree.
     */
    protected IFormView view;

    /**
     * Read by getTotalPage; must be set before that call.
     */
    protected DataPager dataPager;

    protected DynamicObjectType entryType;

    /**
     * Returned by getEntryCount; stays 0 unless set elsewhere.
     */
    protected int count;

    protected List<QFilter> listFilter;

    protected List<String> filterAreaList;

    protected Map<String, Object> cacheFilterMap;

    protected boolean isWatchPz = true;

    /**
     * Never blank after construction; it drives isFilterBaseFilter and isPzCategory.
     */
    protected String businessType;

    protected List<Long> mainIds = new ArrayList<>();

    /**
     * key:单据编号 weeid:值 业务单据ID
     */
    protected Map<String, Long> busMap = new HashMap<>();

    // 缓存过滤的的缓存对象
    public static final String CACHE_FILTER_SER_TAB = "CACHE_FILTER_SER_TAB";

    // 发票单据ID
    protected static final String BILL_INVOICE_FORM = "eafc_bill_invoice";
    // 银行回单单据编号
    protected static final String VOUCHER_BANK_RECEIPT_FORM = "eafc_voucher_bank_receipt";
    // 电子合同凭证单据ID
    protected static final String VOUCHER_BILL_FORM = "eafc_voucher_bill";
    // 电子发票凭证单据ID
    protected static final String VOUCHER_INVOICE_FORM = "eafc_voucher_invoice";

    protected static final String[] FILTER_BASE_BILL_ARR = new String[] {
            "eafc_file_sign_f","eafc_file_code_f","eafc_period_f_startdate","eafc_period_f_enddate"
    };

    /** 当前树对象 */
    protected ArcCollectionDataDto curArcCollectionDataDto = null;

    /**
     * The value stored under this key is either the plain Base64 serialization or "GZ:" followed
     * by Base64 of its GZIP bytes.
     */
    protected static final String CACHE_ARC_COLLECT_DATA_JSON = "CACHE_ARC_COLLECT_DATA_JSON";

    /**
     * The filter map falls back to an empty HashMap when nothing is cached. A missing or blank
     * eafc_business_type_f gives "PZ".
     */
    public AbstractEntryDataDto(final IFormView view, DynamicObjectType entryType,int querySize) {
        this.view = view;
        this.listFilter = new ArrayList<>();
        this.entryType = entryType;
        this.cacheFilterMap =
                (Map<String, Object>)PageUtils.getPageCacheSerOrElse(this.view.getPageCache(),
                        CACHE_FILTER_SER_TAB,new HashMap<>());
        String businessNum = (String)cacheFilterMap.get("eafc_business_type_f");
        if(StringUtil.isNotBlank(businessNum)){
            businessType = businessNum;
        } else {
            businessType = "PZ";
        }
        // 联查业务单据，初始化ID
        busMap = ArchiveUtil.getBusinessNumMap(null);
    }

    /**
     * 获取当前树结构
     * @param view
     * @return
     */
    public static ArcCollectionDataDto getCacheArcCollectionDataDto(IFormView view) {
        String cached = view.getPageCache().get(CACHE_ARC_COLLECT_DATA_JSON);
        // A missing or empty entry returns null without attempting to decode.
        if (cached == null || cached.isEmpty()) {
            return null;
        }
        
        try {
            String base64;
            // Only values written through the compression branch carry this prefix. Plain Base64
            // never contains ':', so it cannot be mistaken for one.
            if (cached.startsWith(GZIP_PREFIX)) {
                // 解压缩缓存数据
                String compressedData = cached.substring(GZIP_PREFIX.length());
                byte[] compressed = Base64.getDecoder().decode(compressedData);
                
                try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
                     ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Reads until the GZIP stream ends, so the whole text is rebuilt whatever its
                    // size.
                    while ((len = gis.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    // The compressed bytes were the UTF-8 form of a Base64 string, so UTF-8
                    // decoding restores that exact string.
                    base64 = baos.toString("UTF-8");
                }
            } else {
                // 直接使用原始数据
                base64 = cached;
            }
            
            return (ArcCollectionDataDto) SerializationUtils.deSerializeFromBase64(base64);
        } catch (Exception e) {
            log.error("解压凭证树数据缓存失败", e);
            return null;
        }
    }
    
    /**
     * 获取压缩、持久化对象
     * @param view
     * @param arcCollectionData
     */
    public static void putCacheArcCollectionDataDto(IFormView view,
                                                    ArcCollectionDataDto arcCollectionData) {
        // The threshold applies to the UTF-8 byte length of the Base64 text. A 12,000,000-byte
        // string exceeds 10,485,760 and is compressed, while exactly 10,485,760 bytes is stored as
        // is. arcCollectionData must not be null.
        String base64 = arcCollectionData.getCacheBase64();
        byte[] base64Bytes = base64.getBytes(StandardCharsets.UTF_8);
        
        if (base64Bytes.length > GZIP_THRESHOLD) {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 GZIPOutputStream gos = new GZIPOutputStream(baos)) {
                gos.write(base64Bytes);
                // Closing writes the GZIP trailer before baos is read; without it toByteArray
                // would hold a stream that fails to decompress.
                gos.close();
                
                String compressed = GZIP_PREFIX +
                    Base64.getEncoder().encodeToString(baos.toByteArray());
                view.getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, compressed);
            } catch (IOException e) {
                log.error("压缩凭证树数据缓存失败", e);
                // 如果压缩失败，回退到直接缓存
                view.getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, base64);
            }
        } else {
            // 小数据直接缓存，不压缩
            view.getPageCache().put(CACHE_ARC_COLLECT_DATA_JSON, base64);
        }
    }

    public ArcCollectionDataDto getCurArcCollectionDataDto() {
        return curArcCollectionDataDto;
    }

    /**
     * 获取当前页数据
     * 获取的是第{page}页的数据
     * @param page
     * @return
    */
    public abstract DynamicObjectCollection getCurrentPageData(int page);

    /**
     * 查询到的凭证/单据需要将其字段（field）转换成相应的名称
     * @param queryList 带填充字段的列表
     * @param entrylist 需要填充的列表
     * @param fieldKeys 要填充到哪个字段
     */
    private void fillDynamicObjectToField(List<DynamicObject> queryList, List<DynamicObject> entrylist, List<FieldRelForm> fieldKeys){
        // For each relation, gathers the distinct non-null values of its field across queryList.
        // It loads those ids from the relation's form, reading only id, name and number, and
        // stores the records keyed by primary key. On duplicate keys the first record is kept. A
        // relation with no values keeps its earlier map.
        for (int i = 0; i < fieldKeys.size(); i++) {
            FieldRelForm fieldKey = fieldKeys.get(i);
            String field = fieldKey.getField();
            Set<Object> fieldIds = queryList.stream().map(item -> item.get(field))
                    .filter(Objects::nonNull).collect(Collectors.toSet());
            if (!fieldIds.isEmpty()) {
                DynamicObject[] baseDatas =
                        BusinessDataServiceHelper.load(fieldKey.getFormId(),
                                "id,name,number", new QFilter("id", "in", fieldIds).toArray());
                Map<Object, DynamicObject> baseDataMap =
                        Arrays.stream(baseDatas).collect(
                                Collectors.toMap(DataEntityBase::getPkValue, item -> item,
                                        (oldStr, newStr) -> oldStr));
                fieldKey.setBaseDataMap(baseDataMap);
            }
        }
    }


    /**
     * Returns true for every business type except "PZ".
     */
    protected boolean isFilterBaseFilter() {
        if("PZ".equals(businessType)){
            return false;
        }
        return true;
    }

    /**
     * 是凭证类别
     * @return
     */
    protected boolean isPzCategory(){
        // Exact, case-sensitive match against four codes; the constructor default "PZ" is one of
        // them.
        List<String> list = Arrays.asList("PZ", "HD", "DY", "FP");
        return list.contains(businessType);
    }

    /**
     * 条目数量
     * @return int
     */
    public int getEntryCount(){
        return count;
    }

    public int getTotalPage(){
        // Throws NullPointerException if dataPager has not been set.
        return dataPager.getHtmlPages();
    }

    /**
     * 字段关联基础资料实体
     */
    class FieldRelForm{
        // 分录字段
        private String field;
        // 主表字段，要显示哪个字段
        private String entryField;
        // 字段关联的表单ID
        private String formId;
        /**
         * Filled by fillDynamicObjectToField; null until then, or when no field values were found.
         */
        private Map<Object,DynamicObject> baseDataMap;

        /**
         * Arguments come in the order entryField, field, formId, which differs from the field
         * declarations.
         */
        public FieldRelForm(String entryField,String field,String formId){
            this.entryField = entryField;
            this.field = field;
            this.formId = formId;
        }

        public String getEntryField() {
            return entryField;
        }

        public String getField() {
            return field;
        }

        public String getFormId() {
            return formId;
        }

        public Map<Object, DynamicObject> getBaseDataMap() {
            return baseDataMap;
        }

        public void setBaseDataMap(Map<Object, DynamicObject> baseDataMap) {
            this.baseDataMap = baseDataMap;
        }
    }

    /**
     * 预查询的SQL语句及其参数值
     */
    class DbPreQueryValue {
        // SQL 语句
        String sql;
        // SQL 值
        List<Object> values;

        /**
         * Puts objs before values: objs [1,2] with values [3] gives [1,2,3]. values must be set
         * first.
         */
        public Object[] margeValFront(Object[] objs) {
            List<Object> tmp = new ArrayList<>();
            tmp.addAll(Arrays.asList(objs));
            tmp.addAll(values);
            return tmp.toArray();
        }

        /**
         * Puts values before objs: values [3] with objs [1,2] gives [3,1,2].
         */
        public Object[] margeValBack(Object[] objs) {
            List<Object> tmp = new ArrayList<>();
            tmp.addAll(values);
            tmp.addAll(Arrays.asList(objs));
            return tmp.toArray();
        }

        public String getSql() {
            return sql;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }

        public List<Object> getValues() {
            return values;
        }

        public void setValues(List<Object> values) {
            this.values = values;
        }
    }
}
