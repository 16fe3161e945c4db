/*
 * Binds the main invoice to the eafc_invoice entity, one private Object field per property, with
 * no logic or accessors. The property name in each annotation, not the field name, is what the
 * binding uses, and several fields differ from it.
 */
package kd.eafc.common.model.invoice;

import kd.eafc.common.model.invoice.annotation.DataEntity;
import kd.eafc.common.model.invoice.annotation.DataEntityProperty;

/**
 * Main invoice record: the fields every invoice type shares, keyed by the names used in invoice JSON.
 */
@DataEntity("eafc_invoice")
public class Invoice {

    @DataEntityProperty("serial_no")
    private Object serialNo;

    @DataEntityProperty("invoice_type")
    private Object invoiceType;

    @DataEntityProperty("invoice_code")
    private Object invoiceCode;

    @DataEntityProperty("invoice_no")
    private Object invoiceNo;

    @DataEntityProperty("invoice_date")
    private Object invoiceDate;

    @DataEntityProperty("invoice_amount")
    private Object invoiceAmount;

    @DataEntityProperty("total_tax_amount")
    private Object totalTaxAmount;

    @DataEntityProperty("total_amount")
    private Object totalAmount;

    @DataEntityProperty("saler_name")
    private Object salerName;

    @DataEntityProperty("saler_tax_no")
    private Object salerTaxNo;

    @DataEntityProperty("buyer_name")
    private Object buyerName;

    @DataEntityProperty("buyer_tax_no")
    private Object buyerTaxNo;

    @DataEntityProperty("remark")
    private Object remark;

    @DataEntityProperty("download_url")
    private Object downloadUrl;

    @DataEntityProperty("snapshot_url")
    private Object snapshotUrl;

    @DataEntityProperty("file_name")
    private Object fileName;

    @DataEntityProperty("open_xbrl")
    private Object openXbrl;

    @DataEntityProperty("receive_xbrl")
    private Object receiveXbrl;

    /**
     * From here on the property names carry the eafc_ prefix of the entity's own fields, except
     * org and fpy_file_label.
     */
    @DataEntityProperty("eafc_tax_pdf_url")
    private Object taxPdfUrl;

    @DataEntityProperty("eafc_tax_ofd_url")
    private Object taxOfdUrl;

    @DataEntityProperty("eafc_tax_xml_url")
    private Object taxXmlUrl;

    /**
     * This is stored in the property org although the field is orgId; likewise arcOrgId goes to
     * eafc_arcorg.
     */
    @DataEntityProperty("org")
    private Object orgId;

    @DataEntityProperty("eafc_arcorg")
    private Object arcOrgId;

    @DataEntityProperty("eafc_general_org")
    private Object generalOrg;

    @DataEntityProperty("eafc_book_type")
    private Object bookType;

    @DataEntityProperty("eafc_business")
    private Object business;

    /**
     * baseDataField and batchNumber go to the all-lower-case eafc_basedatafield and eafc_batchnum.
     */
    @DataEntityProperty("eafc_basedatafield")
    private Object baseDataField;

    @DataEntityProperty("eafc_batchnum")
    private Object batchNumber;

    @DataEntityProperty("eafc_source_system")
    private Object sourceSystem;

    @DataEntityProperty("eafc_source_in_out")
    private Object sourceInOut;

    @DataEntityProperty("eafc_archive_user")
    private Object archiveUser;

    @DataEntityProperty("eafc_archive_time")
    private Object archiveTime;

    @DataEntityProperty("eafc_file_source")
    private Object fileSource;

    /**
     * The field is fileLabel, but the property keeps its fpy_ prefix as written.
     */
    @DataEntityProperty("fpy_file_label")
    private Object fileLabel;

    @DataEntityProperty("eafc_entity_status")
    private Object entityStatus;

    @DataEntityProperty("eafc_file_code")
    private Object fileCode;

    @DataEntityProperty("eafc_file_sign")
    private Object fileSign;

    /**
     * The field keeps the eafc prefix that the other field names drop, while its property is
     * eafc_check_status.
     */
    @DataEntityProperty("eafc_check_status")
    private Object eafcCheckStatus;
}
