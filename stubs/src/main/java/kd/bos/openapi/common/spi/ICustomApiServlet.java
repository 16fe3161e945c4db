// Stand-in of the host's custom open-API servlet: the host hands it the raw request and response.
package kd.bos.openapi.common.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICustomApiServlet {
    void doAction(HttpServletRequest request, HttpServletResponse response);

    String getOutputParameter();
}
