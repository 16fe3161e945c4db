/*
 * Each tab is built on demand as a TidyMenuTreeCategoryDto naming the form to list and the filters
 * to apply; no tab is stored. The public methods check that their set was enabled at construction,
 * then call build. build resolves the business's file form, picks the entity and filters by set
 * and tab number, and returns null for anything it cannot place. byName reverses the naming
 * scheme, so a tip's name alone rebuilds the same tab. The list methods drop null tabs, so an
 * unknown business gives an empty list.
 */
package kd.eafc.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.category.ManagementStandard;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.dto.tree.TidyMenuTreeCategoryDto;
import kd.eafc.common.enums.FileVolumeRelEnum;
import kd.eafc.common.util.StringUtil;

/**
 * The tabs (tips) a menu business shows in the tree-tab forms, one set per form:
 * <ul>
 * <li>TIDY_MENU (sorting and archiving): for volume-level businesses tab 1 the staged files not yet
 * in a volume, tab 2 the volumes waiting for archiving, tab 3 the archived volumes (both listed by the
 * business's volume form); for file-level businesses tab 4 the files waiting for archiving and tab 5
 * the archived files.</li>
 * <li>PRE_ARCHIVE (reception): tab 1 the files waiting for confirmation, tabs 2 and 6 the
 * pre-archived files.</li>
 * </ul>
 * A tip is named set_business_tabKey, so its name alone gives it back.
 */
public class TidyMenuTreeCategoryHelper {

    public static final String TIDY_MENU = "TIDY_MENU";
    public static final String PRE_ARCHIVE = "PRE_ARCHIVE";

    private static final String TAB_PREFIX = "eafc_tabpageap";

    /**
     * These are the sets given to the constructor; a method for a set that is not in them returns
     * null or an empty list.
     */
    private final List<String> sets;

    public TidyMenuTreeCategoryHelper(String... sets) {
        // A null array leaves no set enabled, and the list from Arrays.asList is fixed in size.
        this.sets = sets == null ? new ArrayList<>() : Arrays.asList(sets);
    }

    /** The TIDY_MENU tabs of the business at the aggregation level (1 volume, 2 file). */
    public List<TidyMenuTreeCategoryDto> getTidyMenuTreeTipEnumByTabKeyStanType(String busNum, Integer stanType) {
        List<TidyMenuTreeCategoryDto> tips = new ArrayList<>();
        if (!sets.contains(TIDY_MENU)) {
            return tips;
        }
        // A level other than the two constants, or null, gives no tabs; e.g. the file level gives
        // eafc_tabpageap4 and eafc_tabpageap5.
        List<String> tabs = ManagementStandard.AGGREG_LEVEL_BY_VOLUME.equals(stanType) ? Arrays.asList("1", "2", "3")
                : ManagementStandard.AGGREG_LEVEL_BY_FILE.equals(stanType) ? Arrays.asList("4", "5") : new ArrayList<>();
        for (String tab : tabs) {
            addTip(tips, build(TIDY_MENU, busNum, TAB_PREFIX + tab));
        }
        return tips;
    }

    /** The TIDY_MENU tab of the business with the key, or null when there is none. */
    public TidyMenuTreeCategoryDto getTidyMenuTreeTipEnumByTabKeyBusNum(String tabKey, String busNum) {
        return sets.contains(TIDY_MENU) ? build(TIDY_MENU, busNum, tabKey) : null;
    }

    /** The TIDY_MENU tab with the name, or null. */
    public TidyMenuTreeCategoryDto getTidyMenuTreeTipEnumByName(String name) {
        return sets.contains(TIDY_MENU) ? byName(TIDY_MENU, name) : null;
    }

    /** The PRE_ARCHIVE tabs of the business. */
    public List<TidyMenuTreeCategoryDto> getPreArchiveEnumByBusNum(String busNum) {
        List<TidyMenuTreeCategoryDto> tips = new ArrayList<>();
        if (sets.contains(PRE_ARCHIVE)) {
            for (String tab : Arrays.asList("1", "2", "6")) {
                addTip(tips, build(PRE_ARCHIVE, busNum, TAB_PREFIX + tab));
            }
        }
        return tips;
    }

    /** The PRE_ARCHIVE tab of the business with the key, or null when there is none. */
    public TidyMenuTreeCategoryDto getPreArchiveEnumByTabKeyBusNum(String tabKey, String busNum) {
        return sets.contains(PRE_ARCHIVE) ? build(PRE_ARCHIVE, busNum, tabKey) : null;
    }

    /** The PRE_ARCHIVE tab with the name, or null. */
    public static TidyMenuTreeCategoryDto getPreArchiveEnumByName(String name) {
        // Unlike the other getters, this one is static and does not check the enabled sets.
        return byName(PRE_ARCHIVE, name);
    }

    private static void addTip(List<TidyMenuTreeCategoryDto> tips, TidyMenuTreeCategoryDto tip) {
        if (tip != null) {
            tips.add(tip);
        }
    }

    private static TidyMenuTreeCategoryDto byName(String set, String name) {
        // Take TIDY_MENU_B01_eafc_tabpageap2: it passes the prefix check, tabAt is 13, the
        // business is the text from 10 to 13 (B01), and the tab key is eafc_tabpageap2.
        if (name == null || !name.startsWith(set + "_")) {
            return null;
        }
        // The last occurrence is taken, so an earlier _eafc_tabpageap inside the business number
        // stays part of it.
        int tabAt = name.lastIndexOf("_" + TAB_PREFIX);
        // A marker found at the set's own underscore means an empty business number, as in
        // TIDY_MENU__eafc_tabpageap1, and that name is refused.
        if (tabAt <= set.length()) {
            return null;
        }
        return build(set, name.substring(set.length() + 1, tabAt), name.substring(tabAt + 1));
    }

    /** The tab of the set, or null when the set has no tab with the key or the business is unknown. */
    private static TidyMenuTreeCategoryDto build(String set, String busNum, String tabKey) {
        if (StringUtil.isBlank(busNum) || tabKey == null || !tabKey.startsWith(TAB_PREFIX)) {
            return null;
        }
        // The tab number is what follows the prefix, e.g. 2 for eafc_tabpageap2; a key such as
        // eafc_tabpageap7 reaches a default branch and gives null.
        String tab = tabKey.substring(TAB_PREFIX.length());
        // This lookup runs on every call, so each tab of a list repeats it.
        String fileEntity = fileEntityOf(busNum);
        QFilter businessFilter = new QFilter("eafc_business.number", "=", busNum);
        String entity;
        QFilter[] filters;
        if (TIDY_MENU.equals(set)) {
            switch (tab) {
                case "1":
                    entity = fileEntity;
                    filters = new QFilter[]{businessFilter, status(EafcBaseBillConstant.DataStauts.VAR_2),
                            new QFilter("eafc_volume_relationid", "=", 0L).or("eafc_volume_relationid", "is null", null)};
                    break;
                case "2":
                    entity = volumeFormOf(fileEntity);
                    // The volume forms filter the business through eafc_eafc_business rather than
                    // eafc_business, so businessFilter is not reused here.
                    filters = new QFilter[]{new QFilter("eafc_eafc_business.number", "=", busNum),
                            new QFilter("eafc_volume_stauts", "not in", Arrays.asList(
                                    EafcVolumeConstant.VolumeStauts.VAR_8.getValue(), EafcVolumeConstant.VolumeStauts.VAR_9.getValue()))};
                    break;
                case "3":
                    entity = volumeFormOf(fileEntity);
                    filters = new QFilter[]{new QFilter("eafc_eafc_business.number", "=", busNum),
                            new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue())};
                    break;
                case "4":
                    entity = fileEntity;
                    filters = new QFilter[]{businessFilter, status(EafcBaseBillConstant.DataStauts.VAR_3, EafcBaseBillConstant.DataStauts.VAR_4)};
                    break;
                case "5":
                    entity = fileEntity;
                    filters = new QFilter[]{businessFilter, status(EafcBaseBillConstant.DataStauts.VAR_5)};
                    break;
                default:
                    return null;
            }
        } else if (PRE_ARCHIVE.equals(set)) {
            // Every reception tab lists the file form itself, so the entity is chosen before the
            // tab.
            entity = fileEntity;
            switch (tab) {
                case "1":
                    filters = new QFilter[]{businessFilter, status(EafcBaseBillConstant.DataStauts.VAR_12)};
                    break;
                case "2":
                // Tabs 2 and 6 share one filter and differ only by key and name.
                case "6":
                    filters = new QFilter[]{businessFilter, status(EafcBaseBillConstant.DataStauts.VAR_1)};
                    break;
                default:
                    return null;
            }
        } else {
            return null;
        }
        // A business with no file form ends here with null.
        if (entity == null) {
            return null;
        }
        TidyMenuTreeCategoryDto dto = new TidyMenuTreeCategoryDto();
        // The name follows set_business_tabKey, the form byName parses back.
        dto.setName(set + "_" + busNum + "_" + tabKey);
        dto.setBusNum(busNum);
        dto.setTabKey(tabKey);
        dto.setBillEntityId(entity);
        dto.setQfilter(filters);
        dto.setVisible(true);
        // a business whose form is a report shows its tab as that report
        dto.setReport("ReportFormModel".equals(FormMetadataCache.getFormConfig(entity).getModelType()));
        return dto;
    }

    /**
     * The statuses become their string values in one in-filter on eafc_data_stauts; e.g. VAR_3 and
     * VAR_4 give a two-item list.
     */
    private static QFilter status(EafcBaseBillConstant.DataStauts... values) {
        List<String> list = new ArrayList<>();
        for (EafcBaseBillConstant.DataStauts value : values) {
            list.add(value.getValue());
        }
        return new QFilter("eafc_data_stauts", "in", list);
    }

    /** The volume form of the business's files (the voucher, account, report or other volume form), else eafc_volume. */
    private static String volumeFormOf(String fileEntity) {
        FileVolumeRelEnum rel = FileVolumeRelEnum.getEnumByFileFormId(fileEntity);
        // A file form with no volume relation lists its volumes in eafc_volume.
        return rel == null ? "eafc_volume" : rel.getVolumeFormId();
    }

    /** The form of the business's files: the fixed ones by number, else the business type's form. */
    private static String fileEntityOf(String busNum) {
        // The fixed mapping by number is tried first, so it wins over a business type row with the
        // same number. Only when it has no entry is eafc_business_type queried for its
        // eafc_billid.
        String entity = EafcCollectConstant.getEntityMapByBusNum(busNum);
        if (entity != null) {
            return entity;
        }
        DynamicObject business = QueryServiceHelper.queryOne("eafc_business_type", "eafc_billid",
                new QFilter[]{new QFilter("number", "=", busNum)});
        return business == null ? null : business.getString("eafc_billid");
    }
}
