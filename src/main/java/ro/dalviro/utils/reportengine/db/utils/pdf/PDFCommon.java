/*
 * Static helpers for building iText PDF content: shared Times fonts in three sizes and two
 * weights, Phrase builders that can splice parameter values into a template, and PdfPCell and
 * PdfPTable factories. String-based cell factories fill in a border, alignments and default fonts,
 * then pass through the ten-argument Cell, which assembles the Phrase. That Cell then calls
 * Cell(Phrase, ...), which sets the border, alignment and colspan. Phrase-based factories go
 * straight to Cell(Phrase, ...), and the table-wrapping ones go to Cell(PdfPTable, ...). Table
 * factories set a width percentage and optional relative column widths. They then add header cells
 * and, in some overloads, a numbering row, all through CenterCell.
 */
package ro.dalviro.utils.reportengine.db.utils.pdf;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Vector;

import ro.dalviro.utils.reportengine.db.export.GenericKeyValuePair;

public class PDFCommon  {
	/**
	 * Delimits placeholders in Phrase(String, Font, String[], Font): parameter i is written as
	 * this separator, the number i, and the separator again, so params[0] is matched by #0#.
	 */
	public static final String paramSeparator = "#";

    public static final float topMargin=40;
    public static final float bottomMarging=40;
    /**
     * Table(float, float[], ...) counts this once before the first column and once after each
     * column when it turns the absolute column widths into a page percentage.
     */
    public static final float lineWidth=3f;
		
	
	/**
	 * Point sizes shared by the regular and bold fonts below.
	 */
	public static final int smallFontSize = 8;
	public static final int normalFontSize = 9;
	public static final int bigFontSize = 10;
	
	/**
	 * Each font is created once when the class loads and is shared by every helper. When no font
	 * is given, String-only cell overloads use normalFont, and smallFont fills the font slots for
	 * secondary texts left null.
	 */
	public static final Font boldSmallFont = FontFactory.getFont("Times",
			smallFontSize, Font.BOLD);

	public static final Font boldNormalFont = FontFactory.getFont("Times",
			normalFontSize, Font.BOLD);
	
	public static final Font boldBigFont = FontFactory.getFont("Times",
			bigFontSize, Font.BOLD);
	
	public static final Font smallFont = FontFactory.getFont("Times",
    		smallFontSize, Font.NORMAL);

    public static final Font normalFont = FontFactory.getFont("Times",
    		normalFontSize, Font.NORMAL);
    
    public static final Font bigFont = FontFactory.getFont("Times",
    		bigFontSize, Font.NORMAL);
	/**
	 * Used for blank cells and phrases and as the result for a null or empty template.
	 */
	public static final String emptyString="";

	public static final String DOTS = ".................";
	 
    /**
     * Plain text in the 9-point normal font.
     */
    public static Phrase Phrase(String s) {
        return new Phrase(s, normalFont);
    }

    public static Phrase Phrase(String s, Font f) {
        return new Phrase(s, f);
    }

    /**
     * Builds a phrase from a template in which #i# stands for params[i]; template text keeps
     * dataFont and each substituted value gets paramsFont. Example: s "Total #0# of #1#" with
     * params {"5","9"} finds #0# at 6 and #1# at 13, giving the pieces "Total ", "5", " of ", "9",
     * with nothing left after index 16. Every occurrence of a placeholder is replaced.
     */
    public static Phrase Phrase(String s, Font dataFont,String[] params, Font paramsFont) {
        // A null or empty template yields an empty phrase, so callers never receive null.
        if ((s == null) || s.equals(emptyString)) {
            return new Phrase(emptyString, dataFont);
        }
        // Without parameters no scanning is done; the template is returned whole, placeholder text
        // included.
        if((params==null)||params.length==0){
        	return new Phrase(s,dataFont);
        }

        Phrase result = new Phrase();

        // Collects one pair per placeholder occurrence, holding the key, its value and its
        // position in s.
        Vector paramPairs = new Vector();
        String key = null;
        int i=0;
        for (i = 0; (params != null) && (i < params.length); i++) {
        	key=paramSeparator+i+paramSeparator;
        	int index=-1;
        	// Starting with index -1 makes the first search begin at 0; each later search starts
        	// one past the previous hit, so a placeholder used several times yields one pair per
        	// use.
        	do{
        		index=s.indexOf(key,index+1);
        		if(index>-1){//cheia a fost gasita 
        			GenericKeyValuePair gkvp=new GenericKeyValuePair();
        			gkvp.key=key;
        			gkvp.value=params[i];
        			gkvp.index=index;
        			paramPairs.add(gkvp);
        		}
        	}while(index>-1);
        }

        // Exchange sort by position: for each slot i, any later pair found earlier in s is swapped
        // in, so slot i ends up with the smallest remaining index. The splicing below needs
        // ascending order because it cuts s from the end of one placeholder to the start of the
        // next.
        for (i = 0; i < paramPairs.size(); i++) {
        	GenericKeyValuePair gkvp=(GenericKeyValuePair)paramPairs.get(i);
            for (int j = i + 1; j < paramPairs.size(); j++) {
            	GenericKeyValuePair gkvp1=(GenericKeyValuePair)paramPairs.get(j);
                if (gkvp1.index < gkvp.index) {
                	paramPairs.set(i, gkvp1);
                	paramPairs.set(j, gkvp);
                    // Later comparisons in this pass are made against the pair now in slot i, not
                    // the one just moved out.
                    gkvp = gkvp1;
                }
            }
        }

        if (!paramPairs.isEmpty()) {
        	int startIndex=0;
        	// For each pair, the template text since the previous placeholder is emitted, then the
        	// value. startIndex then jumps past the key, so a #0# at 6 moves it to 9.
        	for(i=0;i<paramPairs.size();i++){
        		GenericKeyValuePair gkvp=(GenericKeyValuePair)paramPairs.get(i);
        		result.add(new Phrase(s.substring(startIndex,gkvp.index), dataFont));
        		result.add(new Phrase(gkvp.value, paramsFont));
        		startIndex=gkvp.index+gkvp.key.length();
        	}
        	// Adds any text after the last placeholder; when the template ends with a placeholder,
        	// startIndex equals s.length() and nothing is added.
        	if(startIndex<s.length()){
        		result.add(new Phrase(s.substring(startIndex,s.length()), dataFont));
        	}       	
        	return result;
        } else {        
            // Parameters were given but none of their placeholders occur in s.
            return  new Phrase(s, dataFont);
        }
    }

    /**
     * Empty-text cell that keeps PdfPCell's default border.
     */
    public static PdfPCell Cell() {
        return new PdfPCell(new Phrase(emptyString));
    }

    public static PdfPCell NoBorderCell() {
        PdfPCell cell = Cell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * The NoBorder*, Center*, Left* and Right* String overloads differ only in the border
     * (NO_BORDER or BOX) and the horizontal alignment they pass. All use middle vertical alignment
     * and leave both secondary texts null, and those without a font argument use normalFont.
     */
    public static PdfPCell NoBorderCenterCell(String s, Font font,
            int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell NoBorderCenterCell(String s, Font font) {
        // Overloads without a colspan argument pass Rectangle.ALIGN_CENTER in the colspan
        // position.
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderCenterCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderCenterCell(Phrase phrase) {
        // Phrase overloads skip text assembly and go straight to Cell(Phrase, ...), keeping the
        // caller's fonts.
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_CENTER,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderRightCell(String s, Font font,
            int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell NoBorderRightCell(String s, Font font) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderRightCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderRightCell(Phrase phrase) {
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_RIGHT,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }    
    
    public static PdfPCell NoBorderLeftCell(String s, Font font,
            int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell NoBorderLeftCell(String s, Font font) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderLeftCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell NoBorderLeftCell(Phrase phrase) {
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_LEFT,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }    
    
    public static PdfPCell NoBorderCell(String s, Font font,
            int horizontalAlign, int colspan) {
        // The caller chooses the horizontal alignment; the border is none and vertical alignment
        // stays middle.
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                horizontalAlign, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell NoBorderCell(String s, Font font,
            int horizontalAlign, int verticalAlign, int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER,
                horizontalAlign, verticalAlign, colspan);
    }
    
    public static PdfPCell NoBorderCell(String s, Font font, String s1,
            Font font1, String s2, Font font2, int horizontalAlign,
            int verticalAlign, int colspan) {
        // Both secondary texts are passed through, but Cell appends s2 only when s1 is null.
        return Cell(s, font, s1, font1, s2, font2, Rectangle.NO_BORDER,
                horizontalAlign, verticalAlign, colspan);
    }	

    public static PdfPCell NoBorderCell(String s, Font font, String s1,
            Font font1, int horizontalAlign, int verticalAlign,int colspan) {
        // s2 here is empty but not null, so when s1 is null the cell text gains a trailing space
        // in smallFont.
        return Cell(s, font, s1, font1, emptyString, smallFont, Rectangle.NO_BORDER,
                horizontalAlign, verticalAlign,colspan);
    }
    
    public static PdfPCell CenterCell(String s, Font font, String s1,
            Font font1, int colspan) {
        // When s1 is not null it follows s after a single space, in font1.
        return Cell(s, font, s1, font1, null, smallFont, Rectangle.BOX,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell CenterCell(String s, Font font, int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell CenterCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_CENTER,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }
    
    public static PdfPCell LeftCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_LEFT,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }    
    
    public static PdfPCell RightCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_RIGHT,
        		Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }    
    
    /**
     * Wraps a nested table in a cell; the table-based Right, Center and Left overloads below
     * differ only in the border and horizontal alignment they pass.
     */
    public static PdfPCell Cell(PdfPTable table, int border,int horizontalAlignment,int verticalAlignment,int colspan){
    	PdfPCell cell=new PdfPCell(table);
    	cell.setBorder(border);
    	cell.setHorizontalAlignment(horizontalAlignment);
    	cell.setVerticalAlignment(verticalAlignment);
    	cell.setColspan(colspan);
    	return cell;
    }
    
    public static PdfPCell RightCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.BOX, Element.ALIGN_RIGHT,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }
    
    public static PdfPCell CenterCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.BOX, Element.ALIGN_CENTER,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }
    
    public static PdfPCell LeftCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.BOX, Element.ALIGN_LEFT,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }
    
    public static PdfPCell NoBorderRightCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.NO_BORDER, Element.ALIGN_RIGHT,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }
    
    public static PdfPCell NoBorderCenterCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.NO_BORDER, Element.ALIGN_CENTER,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }
    
    public static PdfPCell NoBorderLeftCell(PdfPTable table,int colspan){
    	return  Cell(table, Rectangle.NO_BORDER, Element.ALIGN_LEFT,
        		Rectangle.ALIGN_MIDDLE,colspan);
    }    

    public static PdfPCell CenterCell(String s, Font font) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_CENTER, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell CenterCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont,
                Rectangle.BOX, Element.ALIGN_CENTER,
                Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell RightCell(String s, Font font, String s1,
            Font font1, int colspan) {
        return Cell(s, font, s1, font1, null, smallFont, Rectangle.BOX,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell RightCell(String s, Font font, int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell RightCell(String s, Font font) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_RIGHT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell RightCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont,
                Rectangle.BOX, Element.ALIGN_RIGHT,
                Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell LeftCell(String s, Font font, String s1, Font font1,
            int colspan) {
        return Cell(s, font, s1, font1, null, smallFont, Rectangle.BOX,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell LeftCell(String s, Font font, int colspan) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE, colspan);
    }

    public static PdfPCell LeftCell(String s, Font font) {
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                Element.ALIGN_LEFT, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell LeftCell(String s) {
        return Cell(s, normalFont, null, smallFont, null, smallFont,
                Rectangle.BOX, Element.ALIGN_LEFT,
                Rectangle.ALIGN_MIDDLE, Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell Cell(String s, Font font, String s1, Font font1,
            int horizontalAlign, int verticalAlign, int colspan) {
        // Boxed cell with caller-chosen alignments; s2 stays null, so only s1 can be appended.
        return Cell(s, font, s1, font1, null, smallFont, Rectangle.BOX,
                horizontalAlign, verticalAlign, colspan);
    }

    public static PdfPCell Cell(String s, Font font, int horizontalAlign) {
        // Boxed cell whose horizontal alignment comes from the caller, with middle vertical
        // alignment.
        return Cell(s, font, null, smallFont, null, smallFont, Rectangle.BOX,
                horizontalAlign, Rectangle.ALIGN_MIDDLE,
                Rectangle.ALIGN_CENTER);
    }

    public static PdfPCell Cell(String s, Font dataFont, String s1,
            Font aditionalDataFont, String s2, Font paramsFont, int border,
            int horizontalAlign, int verticalAlign, int colspan) {
        // Builds the text cell: s in dataFont, then at most one extra text, separated by a space.
        // s1 takes precedence; s2, in paramsFont, is used only when s1 is null. Example: s "Total"
        // with s1 "kg" gives "Total kg", with "kg" in aditionalDataFont.
        Phrase phrase = Phrase(s, dataFont);

        if (s1 != null) {
            phrase.add(Phrase(" " + s1, aditionalDataFont));
        } else if (s2 != null) {
            phrase.add(Phrase(" " + s2, paramsFont));
        }

        return Cell(phrase, border, horizontalAlign, verticalAlign, colspan);        
    }

    public static PdfPCell Cell(Phrase phrase, int border, int horizontalAlign,
            int verticalAlign, int colspan) {
        // Final step for every text and phrase cell: border, both alignments and colspan are set
        // on a new PdfPCell.
        PdfPCell cell=new PdfPCell(phrase);
        cell.setBorder(border);
        cell.setHorizontalAlignment(horizontalAlign);
        cell.setVerticalAlignment(verticalAlign);
        cell.setColspan(colspan);
        return cell;
    }

    /**
     * Two borderless cells side by side: an empty one taking indent parts out of 100 and one
     * holding s. For example, indent 15 gives relative widths 15 and 85 across the full page
     * width. setWidths runs first inside the try, so if it throws, the trace is printed and the
     * table comes back without cells.
     */
    public static PdfPTable IndentTable(String s, int indent) {
        PdfPTable table = Table(2);
        table.setWidthPercentage(100);

        int[] widths = { indent, 100 - indent };

        try {
        	table.setWidths(widths);
            PdfPCell indentCell = new PdfPCell(new Phrase(emptyString, normalFont));
            indentCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(indentCell);
            PdfPCell textCell = new PdfPCell(new Phrase(s, normalFont));
            textCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(textCell);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * Same layout as the previous IndentTable, but both cells use the given font instead of
     * normalFont.
     */
    public static PdfPTable IndentTable(String s, int indent,Font font) {
        PdfPTable table = Table(2);
        table.setWidthPercentage(100);

        int[] widths = { indent, 100 - indent };

        try {
        	table.setWidths(widths);
            PdfPCell indentCell = new PdfPCell(new Phrase(emptyString, font));
            indentCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(indentCell);
            PdfPCell textCell = new PdfPCell(new Phrase(s, font));
            textCell.setBorder(Rectangle.NO_BORDER);
            table.addCell(textCell);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * Full-width table; column widths are left at the library default.
     */
    public static PdfPTable Table(int noColumns) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(100);
        return table;
    }

    /**
     * Relative widths are applied only when given; an exception from setWidths, for example an
     * array whose length differs from noColumns, is printed and the table is still returned.
     */
    public static PdfPTable Table(int noColumns, int[] widths) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(100);
        
        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return table;
    }

    /**
     * width is a percentage of the available page width, so 50 makes the table half as wide.
     */
    public static PdfPTable Table(int noColumns, float width, int[] widths) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return table;
    }
    
    /**
     * Header phrases are added first, then the data strings, each through CenterCell and so each
     * boxed and centered. Cells fill rows left to right, noColumns per row.
     */
    public static PdfPTable Table(int noColumns, float width, int alignment, int[] widths,
            Phrase[] phrases, String[] data, Font dataFont) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);
        
        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (phrases != null) && (i < phrases.length); i++) {
            table.addCell(CenterCell(phrases[i]));
        }

        for (i = 0; (data != null) && (i < data.length); i++) {
            table.addCell(CenterCell(data[i], dataFont));
        }

        return table;
    }

    public static PdfPTable Table(int noColumns, float width, int alignment, int[] widths,
            String[] title, String[] data, Font dataFont) {
        // Titles and data share dataFont.
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);

        try {
            if (widths != null) {
                table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (title != null) && (i < title.length); i++) {
            table.addCell(CenterCell(title[i], dataFont));
        }

        for (i = 0; (data != null) && (i < data.length); i++) {
            table.addCell(CenterCell(data[i], dataFont));
        }

        return table;
    }

    /**
     * After the header phrases, a numbering row is added with one cell per column, from "1." up to
     * noColumns, so three columns get "1.", "2." and "3.".
     */
    public static PdfPTable Table(int noColumns, float width, int alignment, int[] widths,
            Phrase[] phrases, Font dataFont) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (phrases != null) && (i < phrases.length); i++) {
            table.addCell(CenterCell(phrases[i]));
        }

        for (i = 0; i < noColumns; i++) {
            table.addCell(CenterCell("" + (i + 1) + ".", dataFont));
        }

        return table;
    }

    public static PdfPTable Table(int noColumns, float width, int alignment, int[] widths,
            String[] title, Font dataFont) {
        // Same numbering row as the previous overload, with plain-string titles in dataFont.
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (title != null) && (i < title.length); i++) {
            table.addCell(CenterCell(title[i], dataFont));
        }

        for (i = 0; i < noColumns; i++) {
            table.addCell(CenterCell("" + (i + 1) + ".", dataFont));
        }

        return table;
    }

    public static PdfPTable Table(int noColumns, float width, int[] widths,
            String[] title, Font dataFont) {
        // Title-only table, always centered horizontally on the page.
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(Rectangle.ALIGN_CENTER);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (title != null) && (i < title.length); i++) {
            table.addCell(CenterCell(title[i], dataFont));
        }

        return table;
    }

    /**
     * Sizes the table from absolute column widths rather than a given percentage: one lineWidth is
     * counted before the first column and after each column, and the total is expressed as a share
     * of pageWidth. The table is left-aligned.
     */
    public static PdfPTable Table(float pageWidth, float[] widths,String[] title, Font dataFont) {
        PdfPTable table = new PdfPTable(widths);
        float tableWidth = lineWidth;
        if (widths != null) {
            for (int i = 0; i < widths.length; i++) {
            	tableWidth += widths[i] + lineWidth;
            }
        }
        // Example: widths {100, 200} give 3 + 103 + 203 = 309, and with pageWidth 515 the table
        // takes 60 percent.
        tableWidth = 100 * tableWidth / pageWidth;
        table.setWidthPercentage(tableWidth);
        table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        int i = 0;

        for (i = 0; (title != null) && (i < title.length); i++) {
            table.addCell(CenterCell(title[i], dataFont));
        }

        return table;
    }

    /**
     * Built the same way as the matching Table overload; cells come from CenterCell, so each of
     * them has a BOX border.
     */
    public static PdfPTable NoBorderTable(int noColumns, float width,
            int alignment, int[] widths, Phrase[] phrases, String[] data,
            Font dataFont) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (phrases != null) && (i < phrases.length); i++) {
            table.addCell(CenterCell(phrases[i]));
        }

        for (i = 0; (data != null) && (i < data.length); i++) {
            table.addCell(CenterCell(data[i], dataFont));
        }

        return table;
    }    
    
    /**
     * Same cell layout as the matching Table overload: header phrases, then a numbering row from
     * "1." to noColumns.
     */
    public static PdfPTable NoBorderTable(int noColumns, float width,
            int alignment, int[] widths, Phrase[] phrases, Font dataFont) {
        PdfPTable table = new PdfPTable(noColumns);
        table.setWidthPercentage(width);
        table.setHorizontalAlignment(alignment);

        try {
            if (widths != null) {
            	table.setWidths(widths);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int i = 0;

        for (i = 0; (phrases != null) && (i < phrases.length); i++) {
            table.addCell(CenterCell(phrases[i]));
        }

        for (i = 0; i < noColumns; i++) {
            table.addCell(CenterCell("" + (i + 1) + ".", dataFont));
        }

        return table;
    }
    
    /**
     * Appends numbered cells from from to noColumns inclusive, all in normalFont. With from 2 and
     * noColumns 4, the cells "2.", "3." and "4." are added; when from is greater than noColumns,
     * nothing is added. The table passed in is returned.
     */
    public static PdfPTable addColumnsNo(PdfPTable table,int from,int noColumns) {
        int i = 0;
        for (i = from; i <= noColumns; i++) {
            table.addCell(CenterCell(i + "."));
        }        
        return table;
    }           
}
