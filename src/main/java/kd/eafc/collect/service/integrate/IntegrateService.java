/*
 * Fills a FreeMarker template, chosen by business type, from a JSON payload, writes the result to
 * a temporary XML file and uploads it. The upload, analysis and duplicate-check calls pass
 * straight through to a FileHandleService implementation.
 */
package kd.eafc.collect.service.integrate;

import com.alibaba.fastjson.JSONObject;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.collect.service.FileHandleService;
import kd.eafc.collect.service.impl.FileHandleServiceImpl;
import kd.eafc.common.dto.archive.BusinessTypeConfig;
import kd.eafc.common.dto.category.BusinessTypeDto;

public class IntegrateService {

    private static final Log logger = LogFactory.getLog(IntegrateService.class);

    private FileHandleService fileHandleService = new FileHandleServiceImpl();

    public void createXmlAndUpload(JSONObject jsonObject, Map<String, Object> paramMap) throws Exception {
        logger.info("开始生成xml文件并上传,fileName:{}", paramMap.get("fileName"));
        File tempFile = null;
        try {
            // "businessType" must be a numeric string. It selects the config whose imTemplate
            // names a file under the classpath "templates/" folder.
            String businessType = paramMap.get("businessType").toString();
            BusinessTypeDto businessTypeDto = new BusinessTypeConfig().getBusinessObjByBusType(Integer.parseInt(businessType));
            // 构建Freemarker配置
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_31);
            cfg.setClassForTemplateLoading(this.getClass(), "/");

            // 读取模板文件
            Template template = cfg.getTemplate("templates/" + businessTypeDto.getImTemplate());

            tempFile = File.createTempFile("temp", ".xml");
            // 替换文件内容中的特殊字符实体
            String escapeXml = this.escapeXml(jsonObject.toJSONString());
            logger.info("生成xml文件参数escapeXml：{}", escapeXml);
            // Escaping runs on the serialized JSON text, which is then parsed back, so string
            // values reach the template already escaped. For example, {"n":"a<b"} gives n =
            // "a&lt;b".
            try (Writer out = Files.newBufferedWriter(tempFile.toPath())) {
                template.process(JSONObject.parseObject(escapeXml), out);
            }
            // upload reads the file from "file". The finally block deletes it after the upload
            // returns or fails.
            paramMap.put("file", tempFile);
            this.upload(paramMap);
        } catch (Exception e) {
            logger.error("生成xml文件并上传失败", e);
            throw new Exception("生成xml文件并上传失败："+e.getMessage());
        } finally {
            if(null != tempFile) {
                tempFile.delete();
            }
        }

    }

    public void upload(Map<String, Object> paramMap){
        fileHandleService.upload(paramMap);
    }

    public Map<String, Object> startAnalysis(Map<String, Object> paramMap){
        return fileHandleService.startAnalysis(paramMap);
    }

    public Map<String, Object> isRepeatArchive(Map<String, Object> paramMap){
        try {
            return fileHandleService.isRepeatArchive(paramMap);
        } catch (ParseException e) {
            // ParseException is checked, so it is wrapped to spare callers a throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * 替换 XML 字符串中的特殊字符
     */
    private String escapeXml(String xmlData) {
        // "&" is replaced first so the entities added by later steps are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        xmlData = xmlData.replace("&", "&amp;");
        xmlData = xmlData.replace("<", "&lt;");
        xmlData = xmlData.replace(">", "&gt;");
        xmlData = xmlData.replace("'", "&apos;");
        return xmlData;
    }
}
