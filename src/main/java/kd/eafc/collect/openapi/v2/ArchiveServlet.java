/*
 * Provides the read and write ends of a JSON request: getPostData turns the request body into
 * text, and writeData sends a text answer as UTF-8 JSON. The class is not a servlet type itself,
 * and nothing in it parses the body or calls doBusiness. Both helpers log an I/O failure and
 * rethrow it as KDBizException carrying only the message, so callers see a business exception
 * instead of IOException.
 */
package kd.eafc.collect.openapi.v2;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;

/**
 * Base of the archive's custom servlets: reads the posted body, lets the subclass answer it as JSON
 * (doBusiness) and writes the answer back as UTF-8 JSON.
 */
public abstract class ArchiveServlet {

    private static final Log log = LogFactory.getLog(ArchiveServlet.class);

    /**
     * The class never calls this itself; the fields it expects and the shape of its answer are up
     * to each subclass.
     */
    public abstract JSONObject doBusiness(JSONObject paramsJson);

    /** The request body as text, in the request's encoding (UTF-8 when it names none). */
    protected String getPostData(HttpServletRequest request) {
        // Without a declared charset the body is decoded as UTF-8, not in the platform's default
        // encoding.
        String encoding = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8.name() : request.getCharacterEncoding();
        // try-with-resources closes the request's input stream after reading, so the body can be
        // read only once per request.
        try (InputStream in = request.getInputStream()) {
            return IOUtils.toString(in, encoding);
        } catch (IOException e) {
            log.error("read post data fail", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /** Writes the text as the JSON answer. */
    protected void writeData(String data, HttpServletResponse response) {
        // The encoding is set before getWriter because a writer's charset is fixed when it is
        // obtained; setting it afterwards would have no effect.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=utf-8");
        try {
            PrintWriter writer = response.getWriter();
            writer.write(data);
            // Flushes but does not close the writer, so the response is committed while the
            // container still owns the stream.
            writer.flush();
        } catch (IOException e) {
            log.error("write data fail", e);
            throw new KDBizException(e.getMessage());
        }
    }
}
