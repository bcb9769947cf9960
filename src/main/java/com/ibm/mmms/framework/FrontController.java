/*
 * Routes every request by its path to a controller action found by reflection: the first segment
 * names the controller class and the second its action method. The controller is built with the
 * request's parameters, its action runs, the thread's database connection is closed, and the
 * returned Response sets the content type, headers and body. init prepares the tables and starts
 * the record thread that destroy stops.
 */
package com.ibm.mmms.framework;

import com.ibm.mmms.controllers.DefaultController;
import com.ibm.mmms.data.Database;
import com.ibm.mmms.data.TLC;
import com.ibm.mmms.framework.models.objects.Response;
import com.ibm.mmms.managers.ThreadManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The one servlet: /<controller>/<action> runs <Controller>Controller.<action>Action() with the
 * request's parameters and writes its Response.
 */
public class FrontController extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(FrontController.class);

    @Override
    public void init() {
        try {
            // The tables are made on the thread's TLC connection, which the finally block closes
            // so the servlet thread does not keep it; a failure is logged and the servlet still
            // starts.
            Database.createMissingTables(TLC.getConnection());
        } catch (Exception e) {
            log.error("Could not create the mmms tables", e);
        } finally {
            Database.closeConnection();
        }
        ThreadManager.getInstance().startRecordThread();
    }

    @Override
    public void destroy() {
        try {
            ThreadManager.getInstance().stopRecordThread();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A null path info becomes "null", a single part, and gets 404; "/vendor/list" splits into
        // "", "vendor" and "list", the only shape accepted, and a trailing slash adds nothing
        // since split drops trailing empty strings.
        String[] parts = String.valueOf(req.getPathInfo()).split("/");
        if (parts.length != 3 || parts[1].isEmpty() || parts[2].isEmpty()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet()) {
            // Only the first value of a repeated parameter is kept.
            params.put(p.getKey(), p.getValue()[0]);
        }
        Method action;
        DefaultController controller;
        try {
            // Only the first letter is upper-cased: "vendor" gives
            // com.ibm.mmms.controllers.VendorController.
            String name = "com.ibm.mmms.controllers." + Character.toUpperCase(parts[1].charAt(0)) + parts[1].substring(1) + "Controller";
            Class<? extends DefaultController> c = Class.forName(name).asSubclass(DefaultController.class);
            controller = c.getConstructor(Hashtable.class).newInstance(params);
            action = c.getMethod(parts[2] + "Action");
            // A public no-argument method named <action>Action counts only if it returns Response;
            // any other gets the same 404 as an unknown name.
            if (action.getReturnType() != Response.class) {
                throw new NoSuchMethodException(parts[2]);
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        Response r;
        try {
            r = (Response) action.invoke(controller);
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new ServletException(e.getCause());
        } finally {
            // Runs after the action whether it returned or threw, so no connection outlives the
            // request.
            Database.closeConnection();
        }
        String type = r.getType();
        resp.setContentType(type.equals("xml") ? "text/xml" : type.equals("text") ? "text/plain" : type);
        // Set before getWriter, which takes the character encoding in force when it is first
        // called.
        resp.setCharacterEncoding("UTF-8");
        for (Map.Entry<String, String> h : r.getHeaders().entrySet()) {
            resp.setHeader(h.getKey(), h.getValue());
        }
        resp.getWriter().write(r.getBody());
    }
}
