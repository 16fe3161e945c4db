// Part of the host stand-in: the other apps of the host that the project calls through
// DispatchServiceHelper.invokeBizService. Each answers from the store or from the file it is handed:
// - imc/rim (invoice receiving): its invoices are the store's "rim_invoice" rows (billId, entityId of the
//   bill they belong to, serialNo, invoiceCode, invoiceNo, and "data": the invoice as JSON text);
//   RecognitionService.recognitionCheck reads the file at fileUrl (standin.Ocr), one invoice per item.
// - ai/cvp OcrService.distinguishOcrImage reads the Base64 image it is handed (standin.Ocr).
// - imc/bds (image system) YXZSService.queryImage: its images are the store's "bds_image" rows.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class HostApps {
    public static final String RIM_INVOICE = "rim_invoice";
    /** The image app's images: billImageNo and "data", the image's cover and attachment lists as JSON text. */
    public static final String BDS_IMAGE = "bds_image";

    private HostApps() {
    }

    public static void registerAll() {
        DispatchServiceHelper.register("imc", "rim", "RecognitionService", "recognitionCheck", p -> recognitionCheck((Map<?, ?>) p[0]));
        DispatchServiceHelper.register("imc", "rim", "FpzsService", "queryInvoice", p -> {
            Map<?, ?> param = (Map<?, ?>) p[0];
            return rimResult(rimInvoices(new QFilter("billId", "=", String.valueOf(param.get("billId")))
                    .and("entityId", "=", String.valueOf(param.get("entityId")))));
        });
        DispatchServiceHelper.register("imc", "rim", "InputService", "queryInvoice", p -> {
            Map<?, ?> param = (Map<?, ?>) p[0];
            Object serialNos = param.get("serialNos");
            QFilter filter = serialNos instanceof Collection && !((Collection<?>) serialNos).isEmpty()
                    ? new QFilter("serialNo", "in", new ArrayList<>((Collection<?>) serialNos))
                    : new QFilter("invoiceNo", "=", String.valueOf(param.get("invoiceNo")))
                            .and("invoiceCode", "=", String.valueOf(param.get("invoiceCode")));
            return rimResult(rimInvoices(filter));
        });
        DispatchServiceHelper.register("imc", "rim", "ImageFileService", "queryCover", p -> {
            Map<?, ?> param = (Map<?, ?>) p[0];
            JSONArray invoices = rimInvoices(new QFilter("billId", "=", String.valueOf(param.get("billId")))
                    .and("entityId", "=", String.valueOf(param.get("billType"))));
            return rimResult(new JSONObject().fluentPut("invoice", invoices));
        });
        DispatchServiceHelper.register("imc", "bds", "YXZSService", "queryImage", p -> {
            List<DynamicObject> images = Store.select(BDS_IMAGE, new QFilter[] {
                new QFilter("billImageNo", "=", String.valueOf(((Map<?, ?>) p[0]).get("billImageNo")))});
            return images.isEmpty() ? new JSONObject(true).fluentPut("errcode", "1001").fluentPut("description", "image not found")
                    : rimResult(JSON.parseObject(images.get(0).getString("data")));
        });
        DispatchServiceHelper.register("ai", "cvp", "OcrService", "distinguishOcrImage", p -> {
            JSONArray data = new JSONArray();
            for (JSONObject item : Ocr.items(Base64.getDecoder().decode(String.valueOf(p[2])))) {
                data.add(new JSONObject().fluentPut("recongnizeDetail", item));
            }
            return new JSONObject().fluentPut("errorCode", "0").fluentPut("data", data).toJSONString();
        });
    }

    private static JSONArray rimInvoices(QFilter filter) {
        JSONArray invoices = new JSONArray();
        for (DynamicObject row : Store.select(RIM_INVOICE, new QFilter[] {filter})) {
            invoices.add(JSON.parseObject(row.getString("data")));
        }
        return invoices;
    }

    private static JSONObject rimResult(Object data) {
        return new JSONObject(true).fluentPut("errcode", "0000").fluentPut("description", "success").fluentPut("data", data);
    }

    /** Reads the file the rim app is given; every item read is one recognised invoice. */
    private static JSONObject recognitionCheck(Map<?, ?> param) {
        String url = String.valueOf(param.get("fileUrl"));
        if (!FileServiceFactory.getAttachmentFileService().exists(url)) {
            return new JSONObject(true).fluentPut("errcode", "1004").fluentPut("description", "file not found: " + url);
        }
        byte[] bytes;
        try (java.io.InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            bytes = in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        List<JSONObject> items = Ocr.items(bytes);
        if (items.isEmpty()) {
            return new JSONObject(true).fluentPut("errcode", "2001").fluentPut("description", "no invoice recognised");
        }
        return rimResult(new JSONArray(new ArrayList<>(items)));
    }
}
