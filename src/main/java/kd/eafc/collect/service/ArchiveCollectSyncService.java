/*
 * Declares three steps of offline voucher collect. The two voucher methods answer with a MsgDto,
 * while createVolumeInfo returns nothing, so its effect lies only in the volumes it creates.
 */
package kd.eafc.collect.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.collect.model.archive.ArchiveVoucherDTO;
import kd.eafc.collect.model.archive.MsgDto;

/**
 * Offline (pre-)collect of vouchers: checks a collect bill, creates its volumes and saves the
 * collected vouchers.
 */
public interface ArchiveCollectSyncService {

    MsgDto saveVoucher(List<ArchiveVoucherDTO> avDtos);

    MsgDto verifyVoucher(DynamicObject billObj);

    void createVolumeInfo(DynamicObject collectInfo);
}
