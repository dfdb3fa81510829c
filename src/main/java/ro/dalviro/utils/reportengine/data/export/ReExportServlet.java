package ro.dalviro.utils.reportengine.data.export;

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
import ro.dalviro.utils.reportengine.data.PagedReportEngine;
import ro.dalviro.utils.reportengine.data.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;
import ro.dalviro.utils.translator.TranslatorFactory;

/**
 * This servlet is used for exporting data in various file formats.
 *
 */
public class ReExportServlet extends HttpServlet
{

	/**
	 * Fulfill requests on a servlet Get method and returns results.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 *
	 * @throws ServletException ServletException
	 * @throws IOException IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The binary stream is taken up front and every branch writes to it, so getWriter must not
		// be called later on this response.
		ServletOutputStream ot = response.getOutputStream();
		ByteArrayOutputStream baos = null;
		// report instanta
		PagedReportEngine report = null;
		// report descriptor
		String descriptor = null;
		// export type
		String exportType = null;

		boolean printable = false;

		String fileTitle = null;

		boolean showExportType = true;

		// get descriptor parameter
		descriptor = request.getParameter("descriptor");
		// get the default session translator
		ITranslator siteTranslator = (ITranslator) request.getSession().getAttribute("reportengine.sessionTranslator");
		// see if we have it set
		if (siteTranslator == null)
		{
			// set the default translator
			siteTranslator = TranslatorFactory.getTranslator("reportEngine.ReportEngineMessages");
		}
		// A missing or empty descriptor builds no report; only a plain error text is sent.
		if ((descriptor == null) || descriptor.equals(""))
		{
			Log.getInstance().log(Log.INFO, "\nError!!!\nDescriptor is: " + descriptor + "\n");
			ot.println(" Error!!! ");
		}
		// *** Get report from factory ***
		else
		{
			try
			{
				// create the report
				report = PagedReportEngine.getInstance(request, descriptor);
			}
			catch (UTLSystemException e)
			{
				Log.getInstance().log(Log.INFO, "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
				ot.println(" Error!!! ");
			}
			catch (REDescriptorException e)
			{
				Log.getInstance().log(Log.INFO, "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
				ot.println(" Error!!! ");
			}
			if (report != null)
			{
				// get export type paramter
				exportType = request.getParameter("exportType");
				// verificam tipul de export solicitant
				if (exportType != null)
				{
					// Export types are matched case-insensitively; any other value falls through
					// to the printable page.
					if (exportType.equalsIgnoreCase("xls"))
					{
						// set de headers
						fileTitle = Utils.escapeFileTitle(Utils.stringUngroup(report.getTableTitle())) + ".xls";
						response.setHeader("Content-Disposition", "attachment;filename=" + fileTitle);
						// set the mime type
						response.setContentType("application/xls;charset=UTF-8");
						try
						{
							// The cast requires drawCSV to return a ByteArrayOutputStream.
							baos = (ByteArrayOutputStream) report.drawCSV(request);
							// send the response to the browser
							ot.write(baos.toByteArray());
						}
						catch (UTLSystemException e)
						{
							Log.getInstance().log(Log.INFO, "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
							ot.println(" Error!!! ");
						}
					}
					else if (exportType.equalsIgnoreCase("pdf"))
					{
						// set de headers
						fileTitle = Utils.escapeFileTitle(Utils.stringUngroup(report.getTableTitle())) + ".pdf";
						response.setHeader("Content-Disposition", "attachment;filename=" + fileTitle);
						// set the mime type
						response.setContentType("application/pdf;charset=UTF-8");
						try
						{
							// send the response to the browser
							ot.println(report.drawPDF(response));
						}
						catch (UTLSystemException e)
						{
							Log.getInstance().log(Log.INFO, "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
							ot.println(" Error!!! ");
						}
					}
					else if (exportType.equalsIgnoreCase("dbf"))
					{
						// set de headers
						fileTitle = Utils.escapeFileTitle(Utils.stringUngroup(report.getTableTitle())) + ".dbf";
						response.setHeader("Content-Disposition", "attachment;filename=" + fileTitle);
						// set the mime type
						response.setContentType("application/dbf;charset=UTF-8");
						try
						{
							baos = (ByteArrayOutputStream) report.drawDBF(request);
							// send the response to the browser
							ot.write(baos.toByteArray());
						}
						catch (UTLSystemException e)
						{
							Log.getInstance().log(Log.INFO, "\n" + e.getCause() + "\n\n" + e.getMessage() + "\n");
							ot.println(" Error!!! ");
						}
					}
					else
					{
						// Unrecognised export types are rendered as the printable HTML page.
						printable = true;
					}
				}
				// intramPe ramura de printable
				if(exportType == null || printable){
					try
					{
						// Uses "Print" when the translator has no value for the key.
						String title = (String) KeyUtils.parseKeySafe("reportEngine.printing", siteTranslator, request.getLocale(), "Print");
						response.setContentType("text/html;charset=UTF-8");
						// no-store, no-cache and Expires 0 keep browsers and proxies from reusing
						// an old printable page.
						response.setHeader("Cache-Control", "no-store");
						response.setHeader("Pragma", "no-cache");
						response.setDateHeader("Expires", 0);
						// build html for printing, written as UTF-8 bytes as the header says
						ot.write(("<head>\n" +
						"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
						"<title>" + title + " " + report.getTableTitle() + "</title>\n").getBytes("UTF-8"));
						ot.println("<link rel=\"stylesheet\" href=\"css/reportEnginePrintable.css\" type=\"text/css\" />");
						// Renders the full data list, not only the current page, together with the
						// last aggregates.
						ot.write((report.drawReport(report.getAllDataList(), report.getLastAggregatesList(), report.getLastAggregatesFilteredList(),
						request, showExportType) + "\n").getBytes("UTF-8"));
					}
					catch (UTLSystemException e)
					{
						Log.getInstance().log(Log.INFO,
								"\n" + e.getCause() + "\n\n" +
								e.getMessage() + "\n");
						ot.println(" Error!!! ");
					}
				}
			}
		}
	}

	/**
	 * Fulfill requests on a servlet POST method and returns results.
	 *
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 *
	 * @throws ServletException ServletException
	 * @throws IOException IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST is served exactly like GET.
		doGet(request, response);
	}
}
