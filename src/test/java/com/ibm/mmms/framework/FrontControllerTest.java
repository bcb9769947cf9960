/*
 * Checks that FrontController.service sends a path of the form /controller/action to that action,
 * using reflection proxies in place of a servlet container. serve records the status passed to
 * sendError, the content type and the written body, and returns them joined into one string.
 */
package com.ibm.mmms.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mmms.TestData;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class FrontControllerTest {
    /**
     * Serves the path with the parameters name, value...; answers the status, content type and
     * body.
     */
    private static String serve(String path, String... nameValues) throws Exception {
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Names and values alternate, so nameValues needs an even length; an odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], new String[] {nameValues[i + 1]});
        }
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getPathInfo") ? path : params);
        StringWriter body = new StringWriter();
        // The status stays 200 unless sendError is called, and the type stays empty unless it is
        // set, so "404  " means sendError(404) with no type and no body.
        String[] status = {"200", ""};
        HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                if (m.getName().equals("sendError")) {
                    status[0] = String.valueOf(a[0]);
                } else if (m.getName().equals("setContentType")) {
                    status[1] = (String) a[0];
                }
                // Each getWriter call gets a new PrintWriter over the same body, and
                // PrintWriter(Writer) adds no buffer, so writes show up without a flush.
                return m.getName().equals("getWriter") ? new PrintWriter(body) : null;
            });
        new FrontController().service(req, resp);
        return status[0] + " " + status[1] + " " + body;
    }

    @Test
    public void dispatchesToTheControllersAction() throws Exception {
        TestData.fill();
        assertTrue(serve("/analyze/counthits", "name", "acme", "vpk", "k1", "sid", "1").startsWith("200 text/xml <?xml"));
        assertTrue(serve("/analyze/counthits", "name", "x").contains("<error code=\"105\">missing vpk</error>"));
        assertTrue(serve("/analyze/hits", "name", "acme", "vpk", "k1", "sid", "1", "datefield", "day", "start", "0", "end", "1").startsWith("200 text/plain [\n"));
        assertEquals("404  ", serve("/analyze/nothing"));
        assertEquals("404  ", serve("/nothing/counthits"));
        assertEquals("404  ", serve("/default/identity"));
    }
}
