package ro.dalviro.utils.reportengine.data;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.data.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * This is responsible for handling the drawing of the page navigator.
 *
 */
public class PageNavigator implements Serializable {
    
   private static final long serialVersionUID = 12345678902L;

    private String reportId = "";
    
    private int pageSize = 20;
    
    /**
     * Page size seen by the previous initialiseVars call; a difference resets the view to page 1.
     */
    private int lastPageSize = 20;
    
    private int currentPage = 1;
    
    private int lastPageDisplayed = 1;
    
    /**
     * startLink is the first page number in the visible window of page links, and totalLinks is
     * the window's width.
     */
    private int startLink = 1;
    
    private int totalLinks = 20;
    
    /**
     * Stays null unless the descriptor gives a non-empty name; null falls back to the table
     * renderer with a warning.
     */
    private String linksRenderer;
    
    private boolean filterHasBeenModified;

    /**
     * Constructor
     * 
     * @param reportId - String - report id 
     * @param xmlData - ReportXmlData - report descriptor data
     * @param request - javax.servlet.http.HttpServletRequest
     */
    public PageNavigator(String reportId, ReportXmlData xmlData, HttpServletRequest request) {
        this.reportId = reportId;
        
        if ((xmlData.linksRenderer != null) && !xmlData.linksRenderer.equals("")) {
            this.linksRenderer = xmlData.linksRenderer;
        }

        // -1 from the descriptor means the page size comes from the configuration property.
        this.pageSize = computePageSize(request, xmlData.pageSize);
    }

    /**
     * Getter for filterHasBeenModified
     * 
     * @return boolean - filterHasBeenModified
     */
    public boolean getFilterHasBeenModified() {
        return filterHasBeenModified;
    }

    /**
     * Setter for filterHasBeenModified
     * 
     * @param filterHasBeenModified - filterHasBeenModified
     */
    public void setFilterHasBeenModified(boolean filterHasBeenModified) {
        this.filterHasBeenModified = filterHasBeenModified;
    }

    /**
     * Sets up a combo for traversing the pages.
     *
     *
     */
    private StringBuffer pageLinksRendererCombo(int start, int end, int currentPage) {
        StringBuffer result = new StringBuffer();
        
        result.append("<td>&nbsp;\n");
        // "this.value" goes in as a raw JavaScript expression, so the selected option becomes the
        // page while the start link stays the same.
        result
            .append("\t<select class=\"rePagNavSelect\" onchange=\"")
            .append(getGotoPageURL("this.value", start)).append("\">");
        
        // end is a count, not the last page: start 5 with end 20 renders pages 5 to 24.
        for (int i = start; i < start + end; i++) {
            if (i == currentPage) {
                result.append("\t\t<option selected value=\"").append(i).append("\">").append(i).append("</option>\n");
            } else {
                result.append("\t\t<option value=\"").append(i).append("\">").append(i).append("</option>\n");
            }
        }
        
        result.append("\t</select>\n");
        result.append("&nbsp;</td>\n");
        
        return result;
    }

    /**
     * Sets up the table cells that represent the pages links.
     *
     *
     */
    private StringBuffer pageLinksRendererTable(int start, int end, int currentPage) {
        StringBuffer result = new StringBuffer();
        
        for (int i = start; i < start + end; i++) {
            if (i == currentPage) {
                result.append("\t\t<td class=re_pagnav_highlight>").append("&nbsp;" + i + "&nbsp;").append("</td>\n");
            } else {
                result.append("\t\t<td class=re_pagnav_normal>");
                    
                result.append(
                    new StringBuilder()
                        .append("&nbsp;<a href=\"")
                        .append(getGotoPageURL(i, start)).append("\" >")
                        .append(i).append("</a>")
                        .append("&nbsp;").toString()
                );
                
                result.append("</td>\n");
            }
        }
        
        return result;
    }

    /**
     * Draws the page control HTML code.
     *
     * @param rowCount - int, the count of rows.
     * @param showTotalCount - String, "ALWAYS", "FILTER" or "NEVER"
     * @param filterCount - int, the filter count
     * @param trans - ITranslator object used for translations
     * @param locale - Locale to show in the correct language
     * @return -html(javascript) code
     */
    public String drawPageNavigator(int rowCount, String showTotalCount, int filterCount, ITranslator trans, Locale locale) {
        int pageCount = 1;

        // pageSize below 1 avoids dividing by zero, and a page larger than the row count gives one
        // page. Otherwise the count is rounded up: 45 rows at 20 per page give 2, plus 1 for the
        // remainder, so 3.
        if (pageSize < 1 || pageSize > rowCount ) {
            pageCount = 1;
        } else {
            pageCount = rowCount / pageSize;
            if (rowCount % pageSize != 0 ) {
                pageCount++;
            }
        }
        // Reset on every draw, because the clamp below can lower it to pageCount and that must not
        // carry over to a larger result.
        totalLinks = 20;

        String totalText = null;
        // showTotalCount must not be null. Values other than "always" or "filter" hide the total.
        if (showTotalCount.equalsIgnoreCase("always") || (showTotalCount.equalsIgnoreCase("filter") && filterCount > 0)) {
            if (trans != null) {
                totalText = trans.getMessage("reportEngine.pagination.total", locale);
            }
            if (totalText == null || totalText.equals("")) {
                totalText = "Total: ";
            }
        }

        StringBuffer result = new StringBuffer();

        // Holds the page count, not the current page, and is written before any early return, so
        // it is always present.
        result.append(
                new StringBuilder()                
                .append("\t<input type='hidden' name='")
                .append(reportId)
                .append("pageNumber")
                .append("' value='").append(pageCount).append("' >\n")
                .toString()
        );

        result.append("\t<table border=0 cellpadding=0 cellspacing=0 >\n");
        result.append("\t<tr>\n");

        if (showTotalCount.equalsIgnoreCase("always") || (showTotalCount.equalsIgnoreCase("filter") && filterCount > 0)) {
            // The "pages" label is used for any count other than 1.
            result.append("\t\t<td nowrap><b>")
            .append(totalText).append(rowCount + " (" + pageCount + " " + ((pageCount != 1) ? KeyUtils.parseKeySafe("reportEngine.pagination.pages", trans, locale, "pages") : KeyUtils.parseKeySafe("reportEngine.pagination.page", trans, locale, "page")) +")").append("</b></td>\n");
        }

        // no pager
        if (this.reportId == null || rowCount < 1) {
            // Without a report id or rows only the total cell is drawn.
            result.append("\t</tr>\n");
            result.append("\t</table>\n");
            return result.toString();
        }

        // we have only one page so no pager needed
        if (pageCount == 1) {
            // Resetting the state here means a later, larger result starts from page 1.
            startLink = 1;
            currentPage = 1;
            result.append("\t</tr>\n");
            result.append("\t</table>\n");
            return result.toString();
        }

        // These clamps run in order. totalLinks must be capped at pageCount first so that
        // pageCount - totalLinks + 1, the start of the last window, is at least 1.
        if (currentPage < 1 || startLink < 1) {
            currentPage = 1;
            startLink = 1;
        }
        if (totalLinks < 1 || totalLinks > pageCount) {
            totalLinks = pageCount;
        }
        if (currentPage > pageCount || startLink > pageCount) {
            // An out-of-range page moves to the first page of the last window, not to the last
            // page: with 30 pages and 20 links that is page 11.
            currentPage = pageCount - totalLinks + 1;
            startLink = pageCount - totalLinks + 1;
        }
        if (((currentPage - startLink) >= totalLinks) || (startLink > currentPage)) {
            // Moves the window so it contains the current page. With 30 pages, 20 links, page 27
            // and startLink 1, it first becomes 27, then the next check caps it at 11, giving the
            // window 11 to 30.
            startLink = currentPage;
        }
        if (startLink > (pageCount - totalLinks + 1)) {
            startLink = pageCount - totalLinks + 1;
        }

        result.append("\t\t<td>");

        if (startLink == 1) {
            // At the first window the previous-set control is drawn disabled.
            result.append("&nbsp;&nbsp;" + giveMePreviousSet("location.href", trans, locale, true) + "&nbsp;");
        } else {
            if (startLink > totalLinks) {
                // Jumps back a full window when one fits, e.g. from startLink 25 to 5. Otherwise
                // it goes to page 1 with startLink 1.
                result.append("&nbsp;&nbsp;" + giveMePreviousSet(getGotoPageURL((currentPage - totalLinks),(startLink - totalLinks)), trans, locale, false) + "&nbsp;");
            } else {
                result.append("&nbsp;&nbsp;" + giveMePreviousSet(getGotoPageURL(1, 1), trans, locale, false) + "&nbsp;");
            }
        }

        result.append("</td>\n");

        if ("table".equals(linksRenderer)) {
            result.append(pageLinksRendererTable(startLink, totalLinks, currentPage));
        } else if ("combo".equals(linksRenderer)){
            result.append(pageLinksRendererCombo(startLink, totalLinks, currentPage));
        }
        else {
            Log.getInstance().log(Log.WARNING, "i don't find the links renderer " + linksRenderer + ", i use the default one.");
            result.append(pageLinksRendererTable(startLink, totalLinks, currentPage));
        }

        result.append("\t\t<td>");

        if (startLink == (pageCount - totalLinks + 1)) {
            // When the window already ends at the last page, the next-set control is drawn
            // disabled.
            result.append(giveMeNextSet("location.href", trans, locale, true) + "&nbsp;&nbsp;");
        } else {
            if (startLink < (pageCount - totalLinks + 1) - totalLinks + 1) {
                // Jumps forward a full window only if the whole next window fits; otherwise it
                // jumps to the last window. With 50 pages and 20 links the last window starts at
                // 31: startLink 1 goes to 21, and startLink 15 goes to 31.
                result.append(giveMeNextSet(getGotoPageURL((currentPage + totalLinks), (startLink + totalLinks)), trans, locale, false) + "&nbsp;&nbsp;");
            } else {
                result.append(giveMeNextSet(getGotoPageURL((pageCount - totalLinks + 1), (pageCount - totalLinks + 1)), trans, locale, false) + "&nbsp;&nbsp;");
            }
        }

        result.append("</td>\n");
        result.append("\t</tr>\n");
        result.append("\t</table>\n");

        return result.toString();
    }

    /**
     * Returns the first row that should be displayed.
     * @return  -first row index.
     */
    public int getStartRow() {
        // Rows are numbered from 1 and both ends are inclusive: page 3 of size 20 covers rows 41
        // to 60. The stop row is not capped at the row count.
        return (currentPage - 1) * pageSize + 1;
    }

    /**
     * Returns the last row that should be displayed.
     * @return -last row index
     */
    public int getStopRow() {
        return currentPage * pageSize;
    }

    /**
     * Returns the page size.
     * @return -page size
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * Returns the current page.
     * @return -current page
     */
    public int getCurrentPage() {
        return currentPage;
    }
    
    /**
     * Returns the total number of links to be displayed.
     * @return -number of links
     */
    public int getTotalLinks() {
        return totalLinks;
    }
    
    /**
     * Returns the start link.
     * @return -start link index
     */
    public int getStartLink() {
        return startLink;
    }

    /**
     * Sets the start link value.
     * @param start - start link value.
     */
    public void setStartLink(int start) {
        startLink = start;
    }

    /**
     *Sets the page size value.
     * @param pageSize - page size value.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Sets the current page value.
     * @param currentPage - current page value.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Sets the last page displayed value.
     * @param lastPageDisplayed - last page displayed value
     */
    public void setLastPageDisplayed(int lastPageDisplayed) {
        this.lastPageDisplayed = lastPageDisplayed;
    }

    /**
     * Returns the last page displayed value.
     * @return -last page displayed value
     */
    public int getLastPageDisplayed() {
        return lastPageDisplayed;
    }

    /**
     * Returns the go to page expression. The java script function is generated at runtime
     * @param page -page number   
     * @param startLinkValue -start link
     * @return String -javascript expression used by the java script function
     */
    private String getGotoPageURL(int page, int startLinkValue) {
        return getGotoPageURL(Integer.toString(page), startLinkValue);
    }

    /**
     * This is the JAVASCRIPT function expression. The java script function is generated runtime.
     * @param pageExpression -String -page expression
     * @param startLinkValue -int -start link
     * @return String -java script expression
     */
    private String getGotoPageURL(String pageExpression, int startLinkValue) {
        // reportId is spliced into the function name, so it must be valid as part of a JavaScript
        // identifier and match the name getJavaScript() emits. The page expression goes in
        // unquoted.
        return "javascript:gotoPage" + reportId + "(" +
        pageExpression + "," +
        startLinkValue + ", '" + reportId + "')";
    }

    /**
     * Returns the java script function expression.
     * The function sets the newPage in the document object and submits the form(as if a submit
     * button was pressed). This function is created at runtime.
     * @return String string with java script function expression.
     */
    public String getJavaScript() {
        StringBuffer javaScript = new StringBuffer();

        // The element ids "<reportId>currentPage" and "<reportId>startLink" must exist in the
        // page; their values come back as the request parameters read by initialiseVars. The form
        // submitted is "<reportId>filterForm".
        javaScript
        .append("<script>\n")
        .append("function gotoPage" + reportId + "( newPage, newStartLink, reportId )\n")
        .append("{\n")
        .append(new StringBuilder().append("document.getElementById( '").append(reportId).append("currentPage").append("' ).value = ").toString())
        .append("newPage; \n")
        .append(new StringBuilder().append("document.getElementById( '").append(reportId).append("startLink").append("' ).value = ").toString())
        .append("newStartLink; \n")
        .append("document.all[ reportId + \"filterForm\" ].submit(); \n")
        .append("}\n")
        .append("</script>\n");
        return javaScript.toString();
    }

    /**
     * Retrieves an integer value from a HTTP request.
     * @param parameter - request parameter
     * @param request - HttpServletRequest object
     * @return -value
     */
    private int computeIntParameter(String parameter, HttpServletRequest request) {
        // The prefix keeps the parameters of several reports on one page apart.
        String stringValue = request.getParameter(reportId + parameter);
        // -1 stands for a missing or non-numeric value, so an explicit -1 in the request counts as
        // absent.
        int value = -1;
        if (stringValue != null) {
            try
            {
                value = Integer.parseInt(stringValue);
            }
            catch(NumberFormatException nrfe)
            {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Contains the logic for reading the properties computing the correct values.
     * @param request - HttpServletRequest object.
     * @param bKeepState - boolean, if true the page state is read even when the filter has been modified.
     * @param bFromNavigation - if true and no page is requested, the last displayed page is restored.
     */
    public void initialiseVars(HttpServletRequest request, boolean bKeepState, boolean bFromNavigation) {
        // STEP 1: try to get the passed page size, falling back to the current one
        this.pageSize = computePageSize(request, this.pageSize);

        // STEP 2: try to get the passed page number
        if (!filterHasBeenModified || bKeepState) {
            // These values are not range-checked here; drawPageNavigator clamps them against the
            // page count.
            int iRequestedPage = computeIntParameter("currentPage", request);
            int iRequestedStartLink = computeIntParameter("startLink", request);

            if (iRequestedPage != -1) {
                this.currentPage = iRequestedPage;
                this.lastPageDisplayed = this.currentPage;
            } else {
                // With no page in the request, navigation restores the last displayed page;
                // otherwise the current page stays as it is.
                if (bFromNavigation) {
                      this.currentPage = this.lastPageDisplayed;
                }
            }

            if (iRequestedStartLink != -1) {
                startLink = iRequestedStartLink;
            }
        } else {
            // the filter has been modified: reset the page number
            this.currentPage = 1;
            this.lastPageDisplayed = 1;
        }

        // Runs after step 2, so a page size change overrides any requested page and returns to
        // page 1.
        if (this.pageSize != lastPageSize) {
            this.currentPage = 1;
            this.lastPageDisplayed = 1;
        }

        this.lastPageSize = this.pageSize;
    }

    /**
     * Shows the previous set of links.
     * @param jsFunctionToCall -String -java script to call
     * @param trans - translator object
     * @param locale - Locale
     * @param disabled -boolean -disabled
     */
    private String giveMePreviousSet(String jsFunctionToCall, ITranslator trans, Locale locale, boolean disabled) {
        // The label is used only when the control is enabled; a disabled span gets an empty title
        // and onClick.
        String previousSetLabel = (String) KeyUtils.parseKeySafe("reportEngine.previousSet", trans, locale, "Previous set of pages");
        return new StringBuilder()
            .append("<span id='")
            .append(reportId)
            .append("re_prev_set")
            .append("' class=\"").append(!disabled ?"re_prev_set":"re_prev_set_disabled").append("\"").append(" title=\"").append(!disabled ? previousSetLabel : "")
            .append("\" onClick=\"").append(!disabled ? jsFunctionToCall : "")
            .append("\" />").toString();

    }

    /**
     * Shows the next set of links.
     * @param jsFunctionToCall -String -java script to call
     * @param trans - translator object
     * @param locale - Locale
     * @param disabled -boolean -disabled
     */
    private String giveMeNextSet(String jsFunctionToCall, ITranslator trans, Locale locale, boolean disabled) {
        String nextSetLabel = (String) KeyUtils.parseKeySafe("reportEngine.nextSet", trans, locale,
                "Next set of pages");
        
        return new StringBuilder()
            .append("<span id='")
            .append(reportId)
            .append("re_next_set")
            .append("' class=\"").append(!disabled ?"re_next_set":"re_next_set_disabled").append("\"").append(" title=\"").append(!disabled ? nextSetLabel : "")
            .append("\" onClick=\"").append(!disabled ? jsFunctionToCall : "")
            .append("\" />").toString();
    }

    /**
     * Returns the page size.
     * 1. first try to take the page size from the current request, limited to 1..200
     * 2. otherwise use the given page size, unless it is -1
     * 3. otherwise try to get the page size from the config property file
     * 4. if a value is not a valid number then the default value(20)
     *
     * @param req - HttpServletRequest object
     * @param xmlDataPageSize - page size to use when the request has none, or -1
     * @return -the current page size value
     */
    private int computePageSize(HttpServletRequest req, int xmlDataPageSize) {
        int result = 0;

        try {
            if (req.getParameter(reportId + "pageSize") != null) {
                result = Integer.parseInt(req.getParameter(reportId + "pageSize"));
                // Only a value from the request is limited to 1 to 200. Descriptor and
                // configuration values pass through unchanged, and a missing property leaves 0,
                // which drawPageNavigator treats as a single page.
                if (result < 1) {
                    result = 1;
                } else if (result > 200) {
                    result = 200;
                }
            } else {
                if (xmlDataPageSize != -1) {
                    result = xmlDataPageSize;
                } else {
                    String propertyPageSize = ConfigHolder.getConfigHolder().getProperty("reportEngine.pageSize");

                    if (propertyPageSize != null) {
                        result = Integer.parseInt(propertyPageSize);
                    }
                }
            }

        } catch (NumberFormatException e) {
            // Any non-numeric value, from the request or the property, gives 20.
            result = 20;
        }

        return result;
    }
}
