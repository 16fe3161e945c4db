/*
 * Shared helpers for the archive plug-ins, in three groups. The first builds field lists from
 * entity metadata: getAllFieldSql, which addFields reuses to load whole bills. The second builds
 * file-service folders from RequestContext and the file_upload_path setting. The third does small
 * conversions such as combo captions, voucher number ranges and stack traces. The folder builders
 * read the current tenant and account, so they need a request context on the calling thread.
 */
package kd.eafc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.helper.ConfigHelper;

/**
 * Helpers shared by the archive plug-ins: entity field lists, file-service folders, small
 * conversions.
 */
public class EafcUtil {

    /** Folder layout of uploaded files: tenant, account, year, "eafc", day, type. */
    private static final String FMT_DIR = "/%s/%s/%s/eafc/%s/%s/";

    /** Same folders with "eafc" before the year, used when the setting file_upload_path is on. */
    private static final String FMT_DIR_1 = "/%s/%s/eafc/%s/%s/%s/";

    /** The archive folder marker: every archived file lies below a folder named "eafc". */
    private static final String ARCHIVE_DIR_MARK = "/eafc/";

    private EafcUtil() {
    }

    /**
     * The field list of an entity for load/query: "id" and every field of the main entity, then
     * "entry.id" and "entry.field" for each field of the entries named in entryNames. Entries not
     * named are left out, so a query gives one row per record (naming the entity itself, as some
     * callers do, adds nothing).
     */
    public static String getAllFieldSql(String entityName, String... entryNames) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // LinkedHashSet drops duplicate names and keeps insertion order, so the same metadata
        // always gives the same list.
        Set<String> wanted = entryNames == null ? new LinkedHashSet<>() : new LinkedHashSet<>(Arrays.asList(entryNames));
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty prop : type.getProperties()) {
            // An entry that is not named is skipped whole; a named entry adds its id and each
            // plain field, each prefixed with the entry name and a dot.
            if (prop instanceof EntryProp) {
                if (!wanted.contains(prop.getName())) {
                    continue;
                }
                DynamicObjectType itemType = ((EntryProp) prop).getItemType();
                fields.add(prop.getName() + ".id");
                if (itemType != null) {
                    for (IDataEntityProperty entryProp : itemType.getProperties()) {
                        // Sub-entries inside an entry are left out, so only one level of entry
                        // fields is listed.
                        if (!(entryProp instanceof EntryProp)) {
                            fields.add(prop.getName() + "." + entryProp.getName());
                        }
                    }
                }
            } else {
                fields.add(prop.getName());
            }
        }
        return String.join(",", fields);
    }

    /** Loads every field of the entity in the operation (main fields and entries). */
    public static void addFields(PreparePropertysEventArgs e, MainEntityType billEntityType) {
        // A null type leaves the field keys unchanged.
        if (billEntityType == null) {
            return;
        }
        List<String> entries = new ArrayList<>();
        // Every entry of the bill is passed on, so all entry fields are loaded as well as the main
        // ones.
        for (IDataEntityProperty prop : billEntityType.getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add(prop.getName());
            }
        }
        for (String field : getAllFieldSql(billEntityType.getName(), entries.toArray(new String[0])).split(",")) {
            // Only missing keys are added, so fields already requested are not duplicated.
            if (!e.getFieldKeys().contains(field)) {
                e.getFieldKeys().add(field);
            }
        }
    }

    /** The caption of the combo item holding the value, or the value itself when none does. */
    public static String getComboItemProp(IDataEntityType type, String fieldName, String value) {
        // A null type, an unknown or non-combo field, a null value or a value matching no item all
        // give the value back unchanged.
        IDataEntityProperty prop = type == null ? null : type.getProperties().get(fieldName);
        if (prop instanceof ComboProp && value != null) {
            List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
            if (items != null) {
                for (ValueMapItem item : items) {
                    if (value.equals(item.getValue())) {
                        LocaleString name = item.getName();
                        return name == null ? value : name.getLocaleValue();
                    }
                }
            }
        }
        return value;
    }

    /** The message with each %s replaced by the caption of the named field of the form's entity. */
    public static String outTipMessage(AbstractFormPlugin plugin, String format, String[] fieldKeys) {
        // The model's current data entity supplies the type whose captions are used.
        IDataEntityType type = plugin.getModel().getDataEntity().getDataEntityType();
        Object[] names = new Object[fieldKeys == null ? 0 : fieldKeys.length];
        for (int i = 0; i < names.length; i++) {
            IDataEntityProperty prop = type == null ? null : type.getProperties().get(fieldKeys[i]);
            LocaleString displayName = prop == null ? null : prop.getDisplayName();
            // A field without a caption shows its key, so the message never shows null for it.
            names[i] = displayName == null || displayName.getLocaleValue() == null ? fieldKeys[i] : displayName.getLocaleValue();
        }
        // Captions fill the %s slots in order; more slots than keys throws
        // MissingFormatArgumentException, while extra keys are ignored.
        return String.format(format, names);
    }

    /** The whole stack trace of the exception as text. */
    public static String collectExceptionStackMsg(Throwable e) {
        if (e == null) {
            // A null exception gives an empty text, not null.
            return "";
        }
        StringWriter sw = new StringWriter();
        // Closing the PrintWriter flushes it into the StringWriter before the text is read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }

    /** Whether uploaded files use the layout with "eafc" before the year. */
    public static boolean isConfigFileUploadPath() {
        // Read on every call, so a change to the setting applies to the next folder built.
        return ConfigHelper.getSysConfig("file_upload_path");
    }

    /**
     * The file-service folder for files of one kind uploaded today, ending in "/":
     * /tenant/account/yyyy/eafc/yyyyMMdd/type/.
     */
    public static String getInvoiceDir(String type) {
        RequestContext context = RequestContext.get();
        Date now = new Date();
        // Both layouts take the same arguments in the same order, and only the place of "eafc"
        // changes: with the setting on, the folder is /tenant/account/eafc/yyyy/yyyyMMdd/type/.
        // type is inserted as given, without replaceSpeSymbol.
        return String.format(isConfigFileUploadPath() ? FMT_DIR_1 : FMT_DIR, context.getTenantId(), context.getAccountId(),
                DateUtils.format(now, "yyyy"), DateUtils.format(now, "yyyyMMdd"), type);
    }

    /**
     * The folder of the files received in one batch, ending in "/":
     * /tenant/account/eafc/archive/accountBookNo/period/businessCode/batchNumber/.
     */
    public static String getArchiveDir(Object batchNumber, Object period, Object accountBookNo, Object businessCode) {
        RequestContext context = RequestContext.get();
        // Each part goes through String.valueOf first, so a null part becomes a folder named
        // "null". It then goes through replaceSpeSymbol, so a value holding a slash stays one
        // folder level instead of adding another.
        return String.format("/%s/%s/eafc/archive/%s/%s/%s/%s/", context.getTenantId(), context.getAccountId(),
                replaceSpeSymbol(String.valueOf(accountBookNo)), replaceSpeSymbol(String.valueOf(period)),
                replaceSpeSymbol(String.valueOf(businessCode)), replaceSpeSymbol(String.valueOf(batchNumber)));
    }

    /** Whether the file-service path lies in an archive folder (below a folder named "eafc"). */
    public static boolean isArchiveDir(String realPath) {
        // Backslashes become slashes first, so Windows-style paths match as well; the marker may
        // appear anywhere in the path.
        return realPath != null && realPath.replace('\\', '/').contains(ARCHIVE_DIR_MARK);
    }

    /** The file name with the characters a path cannot hold (\ / : * ? " < > | and controls) as "_". */
    public static String replaceSpeSymbol(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The Java string holds the class of backslash, slash, colon, asterisk, question mark,
        // quote, angle brackets, bar and \p{Cntrl}; each matching character, not each run, becomes
        // one underscore.
        return fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }

    /**
     * Every voucher number from start to end: both share the prefix before the trailing digits,
     * and each number keeps the start's digit width ("记-008", "记-011" gives 008, 009, 010, 011
     * with the prefix). Numbers that do not end in digits give just the two values given.
     */
    public static List<String> generatorNumber(String noStart, String noEnd) {
        List<String> result = new ArrayList<>();
        // The index where the trailing digits begin; a negative index means the number has none.
        int startIndex = StringUtil.getVoucherNoStartIndex(noStart);
        int endIndex = StringUtil.getVoucherNoStartIndex(noEnd);
        // In this fallback no range is expanded: the list holds start then end, without nulls and
        // without repeating the end when it equals the start.
        if (startIndex < 0 || endIndex < 0) {
            if (noStart != null) {
                result.add(noStart);
            }
            if (noEnd != null && !noEnd.equals(noStart)) {
                result.add(noEnd);
            }
            return result;
        }
        // The prefix comes from noStart alone; the prefix of noEnd is never compared with it.
        String prefix = noStart.substring(0, startIndex);
        String startDigits = noStart.substring(startIndex);
        // Leading zeros parse fine; too many digits make Long.parseLong throw
        // NumberFormatException. A start above the end gives an empty list.
        long start = Long.parseLong(startDigits);
        long end = Long.parseLong(noEnd.substring(endIndex));
        for (long i = start; i <= end; i++) {
            // The width is the start's digit count, so with "008" as start the value 9 becomes
            // "009"; an empty result falls back to the plain digits of i.
            String fixed = UUID.getFixedNumber(i, startDigits.length());
            result.add(prefix + (fixed.isEmpty() ? String.valueOf(i) : fixed));
        }
        return result;
    }

    /** First and last moment of the date's month. */
    public static Date[] getStartAndEndDateByMonth(Date date) {
        return DateUtils.getStartAndEndDateMonth(date);
    }

    /** The text as a Long; null, blank or non-numeric text gives 0. */
    public static Long parseLong(Object value) {
        Long result = StringUtil.safeParseLong(value);
        // A failed parse comes back as null from safeParseLong and is turned into 0 here, so
        // callers never get null.
        return result == null ? 0L : result;
    }

    public static void save(List<DynamicObject> objects) {
        // A null or empty list skips the save call entirely.
        if (objects != null && !objects.isEmpty()) {
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    public static void save(DynamicObject object) {
        if (object != null) {
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }
}
