/*
 * A single-method contract in which each returned result carries the recordId of the request item
 * it answers.
 */
package kd.eafc.collect.service;

import java.util.List;

import kd.eafc.collect.openapi.v2.data.ArchiveRecordDataResult;
import kd.eafc.collect.openapi.v2.model.ArchiveReqItemModel;

/**
 * Tells callers whether the records they sent have been archived.
 */
public interface ArchiveRecordService {

    List<ArchiveRecordDataResult> getArchiveStatus(List<ArchiveReqItemModel> archiveitems);
}
