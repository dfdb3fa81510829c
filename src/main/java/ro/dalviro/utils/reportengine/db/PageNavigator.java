package ro.dalviro.utils.reportengine.db;

import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.log.Log;
import ro.dalviro.utils.reportengine.db.xml.ReportXmlData;
import ro.dalviro.utils.reportengine.generic.utils.KeyUtils;
import ro.dalviro.utils.translator.ITranslator;

/**
 * PageNavigator 
 *
 *Draws an HTML page navigator.
 */
public class PageNavigator implements Serializable
{ 

    private static final long serialVersionUID = 12345678902L;
    /**
     * esistenta reportId
     */ 
	private String reportId = "";    
    
    /**
     * Marimea unei pagini
     */
	private int pageSize = 20;
	
	/**
	 * Marimea la ultima cerere de refresh a paginii.
	 */
	private int lastPageSize = 20;
    
    /**
     * Pagina curenta
     */
	private int currentPage = 1;
	 
   /**
    * Ultima pagina afisata.
    *
    */
	private int lastPageDisplayed = 1;
	
    /**
     * Nr. pornire numere pagini de afisat
     */
	private int startLink = 1;
    
    /**
     * Nr. total links - reprezinta numarul de numere de pagini afisate din intervalul ce contine
     * pagina curenta.
     * ex. :
     *  pagini :            1 2 3 4 5 6 7 8 9
     *  startLink: 1
     *  numarul pagini de afisat = totalLinks = 4
     *
     *  astfel page navigator-ul va afisa :  1 2 3 4 .
     */
    private int totalLinks = 20;    
    
    
    /**
     * Tipul de vizualizare a link-urilor 
     */
    private String linksRenderer;
 
   ////////////////this flag signals the appearance or the disappearance of the message 'Total x (y pages)'
   private boolean filterHasBeenModified = false;
    
    public PageNavigator(String reportId, ReportXmlData data, HttpServletRequest request)
    {
   
        this.reportId = reportId;
        
        // An empty or missing renderer leaves linksRenderer null. The table renderer is then used,
        // and a warning is logged on each draw.
        if(data.linksRenderer != null && !data.linksRenderer.equals(""))
         {
             linksRenderer= data.linksRenderer;
         }
         
         pageSize = computePageSize(request, data.pageSize);
    }
    
     /**
      *  get method for filterHasBeenModified
      *
      */
    public boolean getFilterHasBeenModified()
    {
    	return filterHasBeenModified;
    }    
    
     /**
      *  set method for filterHasBeenModified
      *
      */
    public void setFilterHasBeenModified(boolean filterHasBeenModified)
    {
    	this.filterHasBeenModified = filterHasBeenModified;
    }    
    
     /**
      *  renderer activation for a combo like links renderer.
      *
      */
    private StringBuffer pageLinksRendererCombo( int fromLink, int nrLinks, int currentPage)
    {
        StringBuffer bufferRenderer = new StringBuffer();
        bufferRenderer.append( "<td>&nbsp;\n");
        // Passing "this.value" makes the selected option the target page, while the start link
        // stays at fromLink.
        bufferRenderer.append( "\t<select class=\"rePagNavSelect\" onchange=\"").append( getGotoPageURL( "this.value", fromLink) ).append( "\">");
    
        for( int index = fromLink; index < (fromLink + nrLinks); index++)
        {
            if( index == currentPage) {
                bufferRenderer.append( "\t\t<option selected value=\"").append( index).append( "\">").append( index).append( "</option>\n");
            } else {
                bufferRenderer.append( "\t\t<option value=\"").append( index).append( "\">").append( index).append( "</option>\n");
            }
        }
        bufferRenderer.append( "\t</select>\n");
        bufferRenderer.append( "&nbsp;</td>\n");
    
        return bufferRenderer;
    } //end pageLinksRendererCombo

    
     /**
      *  default renderer activation.
      *
      */
    private StringBuffer pageLinksRendererTable( int fromLink, int nrLinks, int currentPage)
    {
        StringBuffer bufferRenderer = new StringBuffer();
    
        for( int index = fromLink; index < (fromLink + nrLinks); index++)
        {
            if( index == currentPage) {
                // The current page is shown highlighted, without a link.
                bufferRenderer.append( "\t\t<td class=re_pagnav_highlight>")
                   .append( "&nbsp;" + index + "&nbsp;").append( "</td>\n");
                
            } else {
                bufferRenderer.append( "\t\t<td class=re_pagnav_normal>")
                   .append("&nbsp;<a href=\"").append( getGotoPageURL( index, fromLink) )
                   .append( "\" >").append( index).append( "</a>").append( "&nbsp;").append( "</td>\n");
            }
        }
        return bufferRenderer;
    } // end pageLinksRendererTable

    
    /**
     * Draws the page navigator bar.
     *
     * @param totalResults total number of results
     * @param showTotal "always" or "filter" (with rows) to show the total label
     * @param rowCount number of rows
     * @param translator translator for the labels
     * @param locale locale for the labels
     * @return the HTML of the navigator
     */
    public String drawPageNavigator( int totalResults, String showTotal, int rowCount, ITranslator translator, Locale locale) 
    {    
	     // compute page count
	     int pageCount = 1;
	     if( pageSize >= 1 && pageSize <= totalResults)
	     {
			  // This is ceiling division: 45 results at 20 per page gives 2 pages, plus 1 for the
			  // remainder, so 3. When pageSize is below 1 or above totalResults, the count stays
			  // 1.
			  pageCount = totalResults / pageSize;
			  if( totalResults % pageSize != 0) {
				  pageCount ++;
			  }
	     }
	     // This resets on every draw, then is capped to pageCount below, so a short result set
	     // shows every page.
	     totalLinks = 20;	     

    	// compute the label for the total number of results
    	 String showTotalResults = null;
    	 // showTotal must not be null, and the same test is repeated further down.
    	 if( showTotal.equalsIgnoreCase("always") || (showTotal.equalsIgnoreCase("filter") && rowCount > 0)){
    	     showTotalResults = translator != null ? translator.getMessage("reportEngine.pagination.total", locale) : "";
             showTotalResults = showTotalResults != null && !showTotalResults.equals("") ? showTotalResults : "Total: ";
    	  }
    	 
    	 
    StringBuffer out = new StringBuffer();
    	 
	     //	add page count as a hidden field
    out.append( "\t<input type='hidden' name='").append( reportId).append( "pageNumber")
	       	  .append( "' value='").append( pageCount).append( "' >\n");
    	
    out.append( "\t<table border=0 cellpadding=0 cellspacing=0 >\n");
    out.append( "\t<tr>\n");

    if(showTotal.equalsIgnoreCase("always") || (showTotal.equalsIgnoreCase("filter") && rowCount > 0))
  	{
      // Without a translator, or a message, the page words are English.
      out.append("\t\t<td nowrap><b>").append( showTotalResults).append((totalResults) + " (" + pageCount + " " +
                 (pageCount != 1 ? KeyUtils.parseKeySafe("reportEngine.pagination.pages", translator, locale, "pages") : KeyUtils.parseKeySafe("reportEngine.pagination.page", translator, locale, "page")) + ")").append( "</b></td>\n");
  	}
	 
  	// Without a reportId or any results, only the total cell is written.
  	if( reportId == null || totalResults < 1)
  	{
  	  out.append( "\t</tr>\n");
	  out.append( "\t</table>\n");
      return out.toString();
    }  
    else
    {		
	// A single page resets the stored position and writes no links or set buttons.
	if( pageCount == 1)
	{
	  startLink = 1;
	  currentPage = 1;
	  out.append( "\t</tr>\n");
	  out.append( "\t</table>\n");
	  return out.toString();
	}
		
	// Values of zero or below, as read from a bad request, fall back to the first page.
	if( currentPage < 1 || startLink < 1 )
	{
	  currentPage = 1;
	  startLink = 1;
	}
    	//	compute maximum links/ pages per set
		if( totalLinks < 1 || totalLinks > pageCount)
		{
	  		totalLinks = pageCount;
		}
    
    	// compute current page
		if(currentPage > pageCount || startLink > pageCount)
		{
	  		// A page or window beyond the end moves to the first page of the last full window.
	  		// With 30 pages and 20 links, both become 11.
	  		currentPage = pageCount - totalLinks + 1;
	  		startLink = pageCount - totalLinks + 1;
		}

    	// compute start link of page bar
		if( currentPage - startLink >= totalLinks
		   || startLink > currentPage)
    	{
		  startLink = currentPage;
		}
     
		// This keeps the window from running past the last page. With 30 pages, 20 links and
		// current page 25, startLink goes from 25 to 11, so pages 11..30 show.
		if( startLink > pageCount - totalLinks + 1)
       	{
         	startLink = pageCount - totalLinks + 1;
       	}
    
    // compute previous set link
		out.append( "\t\t<td>");
		// On the first window the previous button is disabled. If a whole set fits before the
		// window, it steps back one full set. Otherwise it goes to page 1.
		if( startLink == 1)
	    {
	    		out.append("&nbsp;&nbsp;" + giveMePreviousSet("location.href", translator, locale,  true) + "&nbsp;");
	     } else if(startLink > totalLinks) {
	    		out.append("&nbsp;&nbsp;" + giveMePreviousSet( getGotoPageURL( currentPage - totalLinks, startLink - totalLinks), translator, locale, false) + "&nbsp;");
	     } else {
	    		out.append("&nbsp;&nbsp;" + giveMePreviousSet( getGotoPageURL( 1, 1), translator, locale, false) + "&nbsp;");
	     }
	     out.append( "</td>\n");
		if( "table".equals(linksRenderer)) {
			out.append( pageLinksRendererTable( startLink, totalLinks, currentPage));
		} else {
			if( "combo".equals(linksRenderer)) {
				out.append( pageLinksRendererCombo( startLink, totalLinks, currentPage));
			}
			else {
				Log.getInstance().log( Log.WARNING, "i don't find the links renderer " + linksRenderer + ", i use the default one.");
				out.append( pageLinksRendererTable( startLink, totalLinks, currentPage));
			}
		}
		out.append( "\t\t<td>");
		// The window already ends at the last page, so the next button is disabled.
		if( startLink == pageCount - totalLinks + 1 )
		{
			out.append( giveMeNextSet("location.href", translator, locale, true) + "&nbsp;&nbsp;");
	    } else if( startLink < pageCount - totalLinks + 1 - totalLinks + 1) {
				out.append( giveMeNextSet(getGotoPageURL(currentPage + totalLinks, startLink + totalLinks), translator, locale, false) + "&nbsp;&nbsp;");
	     } else {
				out.append( giveMeNextSet( getGotoPageURL( pageCount - totalLinks + 1, pageCount - totalLinks + 1), translator, locale, false) + "&nbsp;&nbsp;");
	     }
		out.append("</td>\n");
		out.append("\t</tr>\n");
		out.append("\t</table>\n");
		
		return out.toString();
	}		          
  }

    /**
     * Daca in pagina sunt afisate 50 de linii iar in fisierul xml din care acestea provin
     * sunt afisare 3000 de linii atunci pentru fiecare pagina i se va afisa paginii
     * utilizatorului o colectie de maxim 50 de linii din acest numar total de 3000 de linii.
     *
     * @return start row
     */  
    public int getStartRow()
    {
     // Rows are 1-based and inclusive: page 3 at 50 per page gives rows 101..150. The stop row can
     // exceed the number of rows present.
     return (( currentPage - 1) * pageSize) + 1; 
    }    
    
   /**
     * Daca in pagina sunt afisate 50 de linii iar in fisierul xml din care acestea provin
     * sunt afisare 3000 de linii atunci pentru fiecare pagina i se va afisa paginii
     * utilizatorului o colectie de maxim 50 de linii din acest numar total de 3000 de linii.
     *
     * @return stop row
     */    
    public int getStopRow()
    {
     return currentPage * pageSize; 
    }

    public int getPageSize()
    {
     return pageSize ; 
    }   
    
   public int getCurrentPage() 
    {
      return currentPage;
    }	  
 
    public int getTotalLinks()
    {
        return this.totalLinks;
    }    

  public int getStartLink()
  {
  	return this.startLink;
  }    
  
  public void setStartLink( int start)
  {
  	this.startLink = start;
  } 
    
  public void setPageSize( int size)
  {
  	this.pageSize = size;
  }    
  
  public void setCurrentPage( int current)
  {
  	this.currentPage = current;
  } 
  
  public void setLastPageDisplayed( int current)
    {
    	this.lastPageDisplayed = current;
    } 

   public int getLastPageDisplayed()
    {
        return this.lastPageDisplayed;
    }   
    
    private String getGotoPageURL( int newPageNumber, int newStartLink)
    {
        return getGotoPageURL( Integer.toString(newPageNumber), newStartLink);
    }    
    
    private String getGotoPageURL( String newPageNumber, int newStartLink)
    {
        StringBuffer link = new StringBuffer();
        // The function name gotoPage plus reportId must match the one written by getJavaScript.
        // The page number is inserted unquoted, so it can be a script expression.
        link.append("javascript:gotoPage").append(reportId);
        link.append("(").append(newPageNumber);
        link.append(",").append(newStartLink);
        link.append(", '").append(reportId).append("'").append(")");

        return link.toString();
    }    

   public String getJavaScript()
   {
		StringBuffer js = new StringBuffer();
		js.append("<script>\n");
		js.append("function gotoPage"+ reportId + "( newPage, newStartLink, reportId )\n");
		js.append("{\n");
		// These hidden fields are named reportId plus currentPage and startLink, which
		// initialiseVars reads back on submit.
		js.append("document.getElementById( '").append(reportId).append("currentPage").append("' ).value = ").append("newPage; \n");
		js.append("document.getElementById( '").append(reportId).append("startLink").append("' ).value = ").append("newStartLink; \n");
		js.append("document.all[ reportId + \"filterForm\" ].submit(); \n");
		js.append("}\n");
		js.append("</script>\n");
		return js.toString();
	}   
	
   private int computeIntParameter( String paramName, HttpServletRequest request)
   {
       String strInt = request.getParameter(reportId + paramName);

	   int aInt = -1;

       // A missing or non-numeric parameter gives -1, so a posted -1 is treated as not supplied.
       if( strInt != null)
       {
			  try
			  {
				 aInt = Integer.parseInt( strInt);
			  } catch( NumberFormatException e)
       		{
         		aInt = -1;
       		}
	   }			  
	   
	   return aInt;
   }
	
   public void initialiseVars( HttpServletRequest request, boolean isDoExecuted, boolean newPage)
   {
   		pageSize  = computePageSize( request, pageSize);
       int newPageNumber = -1;
       int newStartLink = -1;
       // A modified filter that was not executed restarts at page 1 and ignores the posted page
       // and start link.
       if( filterHasBeenModified && ! isDoExecuted) {
          currentPage = 1;
          lastPageDisplayed = 1;
       } else {
          newPageNumber = computeIntParameter("currentPage", request);
          newStartLink = computeIntParameter("startLink", request);
			
          if( newPageNumber != -1){
             currentPage  = newPageNumber;
             lastPageDisplayed = currentPage;
          } else if( newPage) {
          	 currentPage = lastPageDisplayed;
          }
          if( newStartLink != -1)
          {
            startLink  = newStartLink ;
          }
       }

       /**
        * Sunt pe aceeasi pagina, si cresc marimea paginii, sunt pe o pagina mai mare, si ma intorc la pagina prima.
        */
       if( pageSize != lastPageSize) {
       	  currentPage = 1;
          lastPageDisplayed = 1;
       }
       lastPageSize = pageSize;
   }

private String giveMePreviousSet( String href, ITranslator translator, Locale locale, boolean isDisabled)
{
	String title = (String) KeyUtils.parseKeySafe("reportEngine.previousSet", translator, locale,"Previous set of pages");
	StringBuffer out = new StringBuffer();
	out.append( "<span id='").append(reportId).append("re_prev_set' class=\"").append( !isDisabled? "re_prev_set" : "re_prev_set_disabled").append("\"")     
	   .append( " title=\"").append( !isDisabled ? title : "").append( "\" onClick=\"")
	   .append( !isDisabled ? href : "")
            .append( "\" />");
	return out.toString();
}

private String giveMeNextSet( String href, ITranslator translator, Locale locale, boolean isDisabled)
{
	String title = (String) KeyUtils.parseKeySafe("reportEngine.nextSet", translator, locale,"Next set of pages");
	StringBuffer out = new StringBuffer();
	 out.append( "<span id='").append(reportId).append("re_next_set' class=\"").append( !isDisabled ? "re_next_set" : "re_next_set_disabled").append("\"")
	     .append( " title=\"").append( !isDisabled ? title : "").append( "\" onClick=\"")
	     .append( !isDisabled ? href : "")
	      .append( "\" />");
	return out.toString();
}

private int computePageSize( HttpServletRequest request, int configParam)
   {
      int pageSize = 0;
      
      try
      {
       // A value from the request is clamped to 1..200. A value from configParam or the config
       // holder is used as is. -1 in configParam means use the config holder. If no value is
       // found, 0 is returned, and a non-numeric value gives 20.
       if( request.getParameter(reportId + "pageSize") != null) {
       		
         	pageSize = Integer.parseInt( request.getParameter( reportId + "pageSize"));
    
         	if( pageSize < 1) {
                  pageSize = 1;
         	} else if( pageSize > 200) {
                  pageSize = 200;
         	}
       } else if( configParam != -1){
			pageSize = configParam;       
      } else  {
				String dbConfParamValue = ConfigHolder.getConfigHolder().getProperty( "reportEngine.pageSize");
				if( dbConfParamValue != null) {
					pageSize = Integer.parseInt( dbConfParamValue);
				}       	
       }

      }catch( NumberFormatException e) {
       		pageSize = 20;
      }
      return pageSize;
   }

}
