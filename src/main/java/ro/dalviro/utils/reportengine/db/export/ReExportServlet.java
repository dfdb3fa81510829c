/*
 * Serves a report export over HTTP. It loads a PagedReportEngine for the descriptor parameter,
 * then picks the output by the exportType parameter. The values xls, pdf and dbf, in any letter
 * case, are sent as attachments named after the table title. Any other value, or none, gives a
 * printable HTML page built by drawReport. If loading or drawing fails, the error is logged at
 * INFO and the body gets an " Error!!! " line; POST is handled the same way as GET.
 */
package ro.dalviro.utils.reportengine.db.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.PagedReportEngine;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.translator.TranslatorFactory;

/**
 * Servlet pentru exportul rapoartelor (xls, pdf, dbf sau pagina de tiparire).
 */
public class ReExportServlet extends HttpServlet {
    /**
     * Get.
     * @param req Request.
     * @param res Response.
     * @exception ServletException Exceptia.
     * @exception IOException Exceptia.
     */
    protected void doGet(final HttpServletRequest req,
            final HttpServletResponse res) throws ServletException, IOException {
        ServletOutputStream sos = res.getOutputStream();
        PagedReportEngine pre = null;
        // Set to 1 only for an unrecognized exportType; together with a missing mode it selects
        // the print page below.
        int printMode = 0;
        String providerUrl = req.getParameter("descriptor");
        ITranslator messages = null;
        // The translator stored in the session is preferred; the named default bundle is used only
        // when the session holds none.
        messages = (ITranslator) req
                .getSession()
                .getAttribute("reportengine.sessionTranslator");
        if (messages == null) {
            messages = TranslatorFactory
                    .getTranslator("reportEngine.ReportEngineMessages");
        }
        // A missing or empty descriptor leaves pre null, so after the error line nothing else is
        // written.
        if (providerUrl == null || providerUrl.equals("")) {
            Log.getInstance().log(Log.INFO,
                    "\nError!!!\nDescriptor is: " + providerUrl + "\n");
            sos.println(" Error!!! ");
        } else {
            // Either checked exception from getInstance also leaves pre null, which skips every
            // export branch below.
            try {
                pre = PagedReportEngine.getInstance(req, providerUrl);
            } catch (UTLSystemException e) {
                Log.getInstance().log(Log.INFO,
                        "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
                sos.println(" Error!!! ");
            } catch (REDescriptorException e) {
                Log.getInstance().log(Log.INFO,
                        "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
                sos.println(" Error!!! ");
            }
        }
        if (pre != null) {
            String mode = req.getParameter("exportType");
            if (mode != null) {
                // equalsIgnoreCase makes "XLS" and "xls" take the same branch.
                if (mode.equalsIgnoreCase("xls")) {
                    // The download name is the ungrouped table title passed through
                    // escapeFileTitle, plus the extension; the pdf and dbf branches build their
                    // names the same way.
                    String fileName = Utils.escapeFileTitle(Utils
                            .stringUngroup(pre.getTableTitle()))
                            + ".xls";
                    res.setHeader("Content-Disposition", "attachment;filename="
                            + fileName);
                    res.setContentType("application/xls;charset=UTF-8");
                    try {
                        // The xls branch sends the bytes from drawCSV. The result is cast to
                        // ByteArrayOutputStream so its whole buffer can be written in one call.
                        sos.write(((ByteArrayOutputStream) pre.drawCSV(req))
                                .toByteArray());
                    } catch (UTLSystemException e) {
                        Log.getInstance().log(
                                Log.INFO,
                                "\n" + e.getCause() + "\n\n" + e.getMessage()
                                        + "\n");
                        sos.println(" Error!!! ");
                    }
                } else if (mode.equalsIgnoreCase("pdf")) {
                    String fileName = Utils.escapeFileTitle(Utils
                            .stringUngroup(pre.getTableTitle()))
                            + ".pdf";
                    res.setHeader("Content-Disposition", "attachment;filename="
                            + fileName);
                    res.setContentType("application/pdf;charset=UTF-8");
                    try {
                        // Unlike the other branches, drawPDF receives the response, and whatever
                        // it returns is printed as text with println.
                        sos.println(pre.drawPDF(res));
                    } catch (UTLSystemException e) {
                        Log.getInstance().log(
                                Log.INFO,
                                "\n" + e.getCause() + "\n\n" + e.getMessage()
                                        + "\n");
                        sos.println(" Error!!! ");
                    }
                } else if (mode.equalsIgnoreCase("dbf")) {
                    String fileName = Utils.escapeFileTitle(Utils
                            .stringUngroup(pre.getTableTitle()))
                            + ".dbf";
                    res.setHeader("Content-Disposition", "attachment;filename="
                            + fileName);
                    res.setContentType("application/dbf;charset=UTF-8");
                    try {
                        // Same pattern as xls, using the buffer returned by drawDBF.
                        sos.write(((ByteArrayOutputStream) pre.drawDBF(req))
                                .toByteArray());
                    } catch (UTLSystemException e) {
                        Log.getInstance().log(
                                Log.INFO,
                                "\n" + e.getCause() + "\n\n" + e.getMessage()
                                        + "\n");
                        sos.println(" Error!!! ");
                    }
                } else {
                    // Any other exportType value falls through to the print page instead of being
                    // rejected.
                    printMode = 1;
                }
            }
            // True when exportType is absent or was not one of the three export formats.
            if (mode == null || printMode != 0) {
                try {
                    // The page title word is looked up under reportEngine.printing for the request
                    // locale, with "Print" as the fallback.
                    String printString = (String) KeyUtils.parseKeySafe(
                            "reportEngine.printing", messages, req.getLocale(),
                            "Print");
                    res.setContentType("text/html;charset=UTF-8");
                    // These three headers keep the print page out of caches; an Expires of 0 marks
                    // it as already expired.
                    res.setHeader("Cache-Control", "no-store");
                    res.setHeader("Pragma", "no-cache");
                    res.setDateHeader("Expires", 0);
                    // written as UTF-8 bytes, as the header says
                    sos.write(("<head>\n"
                            + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n"
                            + "<title>" + printString + " "
                            + pre.getTableTitle() + "</title>\n").getBytes("UTF-8"));
                    // The stylesheet path is relative, so it resolves against the servlet's URL.
                    // It is plain ASCII, so println is enough here.
                    sos.println("<link rel=\"stylesheet\" href=\""
                            + "css/reportEnginePrintable.css"
                            + "\" type=\"text/css\" />");
                    // The report markup is written as UTF-8 bytes to match the declared charset;
                    // the second argument is true on this print path.
                    sos.write((pre.drawReport(req, true) + "\n").getBytes("UTF-8"));
                } catch (UTLSystemException e) {
                    // A drawing failure ends the page with the error line after any head content
                    // already written.
                    Log.getInstance().log(Log.INFO,
                            "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
                    sos.println(" Error!!! ");
                }
            }
        }
    }

    /**
     * Post.
     * @param req Request.
     * @param res Response.
     * @exception ServletException Exceptia.
     * @exception IOException Exceptia.
     */
    protected void doPost(final HttpServletRequest req,
            final HttpServletResponse res) throws ServletException, IOException {
        // POST reuses doGet, so the same parameters drive both methods.
        doGet(req, res);
    }
}
