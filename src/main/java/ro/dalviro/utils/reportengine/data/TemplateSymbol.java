package ro.dalviro.utils.reportengine.data;

import java.io.Serializable;

public class TemplateSymbol implements Serializable{

  private static final long serialVersionUID = 12345678905L;
  
  /**
   * The type of symbol could be: argument, string, highlight column or td class
   */
  public static final int TYPE_ARGUMENT = 0;
  public static final int TYPE_STRING = 1;
  public static final int TYPE_HIGHLIGHT = 2;
  public static final int TYPE_TDCLASS = 3;
  
  public int symbolType;
  
  public String value;
  
  //Useful for custom templates
  public ReportColumn reportColumn = null;
  
  public TemplateSymbol(String value, int symbolType){
    this.value = value;
    this.symbolType = symbolType;
  }

}
