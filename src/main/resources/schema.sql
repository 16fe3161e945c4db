-- The tables that the project's raw SQL (kd.bos.db.DB) names, each above its table with the entity it holds.
-- A column holds the entity's field of the same name without its prefix: fid -> id, fk_<x> -> <x>, f<x> -> <x>;
-- a column whose field is named otherwise says so with a trailing "-- field: <name>".
-- Numbers hold the referenced object's id for a reference field.

-- entity: eafc_base_bill
CREATE TABLE tk_eafc_base_bill (
  fid BIGINT PRIMARY KEY,
  fk_eafc_business BIGINT,
  fk_eafc_volume_relationid BIGINT,
  fk_eafc_entity_status VARCHAR(50),
  fk_eafc_code VARCHAR(255), -- field: eafc_file_code
  fk_eafc_file_cod VARCHAR(255), -- field: eafc_file_code
  fk_eafc_file_sign VARCHAR(255),
  forgid BIGINT, -- field: eafc_arcorg
  fk_eafc_book_type BIGINT
);

-- entity: eafc_invoice
CREATE TABLE t_eafc_invoice (
  fid BIGINT PRIMARY KEY,
  fk_eafc_entity_status VARCHAR(50),
  fk_eafc_file_cod VARCHAR(255), -- field: eafc_file_code
  fk_eafc_file_sign VARCHAR(255),
  fk_eafc_org BIGINT,
  fk_eafc_book_type BIGINT
);

-- entity: eafc_voucher_bill
CREATE TABLE tk_eafc_voucher_bill (
  fid BIGINT PRIMARY KEY,
  fk_eafc_voucher_id BIGINT, -- field: eafc_voucherid
  fk_eafc_bill_id BIGINT -- field: eafc_billid
);

-- entity: eafc_voucher_bank_receipt
CREATE TABLE tk_eafc_voucher_bank (
  fid BIGINT PRIMARY KEY,
  fk_eafc_voucherid BIGINT,
  fk_eafc_bank_receipt_id BIGINT -- field: eafc_bankreceiptid
);

-- entity: eafc_voucher_invoice
CREATE TABLE tk_eafc_voucher_invoice (
  fid BIGINT PRIMARY KEY,
  fk_eafc_voucher_id BIGINT, -- field: eafc_voucherid
  fk_eafc_invoice_id BIGINT -- field: eafc_invoiceid
);

-- entity: eafc_bill_invoice
CREATE TABLE tk_eafc_bill_invoice (
  fid BIGINT PRIMARY KEY,
  fk_eafc_bill_id BIGINT, -- field: eafc_billid
  fk_eafc_invoice_id BIGINT -- field: eafc_invoiceid
);

-- entity: fpy_eafc_diffdetail
CREATE TABLE tk_eafc_diff_detail (
  fid BIGINT PRIMARY KEY,
  fk_eafc_file_id VARCHAR(255),
  fk_eafc_arcorg BIGINT,
  fk_eafc_book_type BIGINT,
  fk_eafc_business BIGINT,
  fk_eafc_period VARCHAR(50),
  fk_eafc_period_year VARCHAR(50),
  fk_eafc_file_code VARCHAR(255),
  fk_eafc_file_sign VARCHAR(255),
  fcreatetime TIMESTAMP,
  fmodifytime TIMESTAMP,
  fk_eafc_should_status VARCHAR(10),
  fk_eafc_receive_status VARCHAR(10),
  fk_eafc_execute_status VARCHAR(10),
  fk_eafc_archive_status VARCHAR(10),
  fk_eafc_describe VARCHAR(1000),
  fcreatorid BIGINT, -- field: creator
  fmodifierid BIGINT, -- field: modifier
  fsource_system VARCHAR(100)
);
