/*
 * Static helpers that build iText (com.lowagie) phrases, cells and tables in a shared set of Times
 * fonts with fixed border and alignment presets. Nearly every text-cell overload passes its text,
 * fonts, border, alignments and column span to the ten-argument Cell, which builds one Phrase and
 * hands it to the Phrase-based Cell that applies the layout settings. Table-wrapping cells go
 * through the PdfPTable-based Cell instead. The Table builders create a PdfPTable, set its width
 * and optional relative column widths, then append header cells built by CenterCell, sometimes
 * followed by a row that numbers the columns. The parameterized Phrase method splits a template on
 * "#i#" markers and renders each parameter value in its own font.
 */
package ro.dalviro.utils.reportengine.data.utils.pdf;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.util.Vector;

import ro.dalviro.utils.reportengine.data.export.GenericKeyValuePair;

public class PDFCommon {
    /**
     * Wraps a parameter index on both sides, so parameter 0 is marked "#0#" and parameter 12 is
     * marked "#12#"; because of the closing separator, "#1#" never matches inside "#10#".
     */
    public static final String paramSeparator = "#";

    public static final float topMargin = 40;
    public static final float bottomMarging = 40;

    /**
     * Counted once before the first column and once after each column when Table(float, float[],
     * String[], Font) computes its total width.
     */
    public static final float lineWidth = 3; //punctai

    /**
     * The six fonts below combine these three sizes with the Times family in bold and normal
     * weight.
     */
    public static final int smallFontSize = 8;
    public static final int normalFontSize = 9;
    public static final int bigFontSize = 10;
    /**
     * Font objects are mutable and these are created once at class load and shared by every
     * caller, so changing one, for example its colour, changes every later cell that uses it.
     */
    public static final Font boldSmallFont = FontFactory.getFont("Times", smallFontSize, Font.BOLD);
    public static final Font boldNormalFont = FontFactory.getFont("Times", normalFontSize, Font.BOLD);
    public static final Font boldBigFont = FontFactory.getFont("Times", bigFontSize, Font.BOLD);
    public static final Font smallFont = FontFactory.getFont("Times", smallFontSize, Font.NORMAL);
    public static final Font normalFont = FontFactory.getFont("Times", normalFontSize, Font.NORMAL);
    public static final Font bigFont = FontFactory.getFont("Times", bigFontSize, Font.NORMAL);

    /**
     * Used for blank cells and as the text returned by the parameterized Phrase when the template
     * is null or empty.
     */
    public static final String emptyString = "";

    public static final String DOTS = ".................";

    /**
     * Uses normalFont. The text is passed to the Phrase constructor unchanged.
     */
    public static Phrase Phrase(String acronym) {
        return new Phrase(acronym, normalFont);
    }


    public static Phrase Phrase(String acronym, Font font) {
        return new Phrase(acronym, font);
    }

    /**
     * Replaces each "#i#" marker in acronym with params[i] in paramsFont and keeps the surrounding
     * text in font. For example, "Total #0# of #1#" with params {"5","10"} finds markers at 6 and
     * 13 and yields "Total " (font), "5" (paramsFont), " of " (font) and "10" (paramsFont). No
     * trailing piece is added, because lastIndex ends at 13+3=16, which equals the length.
     */
    public static Phrase Phrase(String acronym, Font font, String[] params, Font paramsFont) {

        // A null or empty template returns an empty phrase without looking at params.
        if (acronym == null || acronym.equals(emptyString)) {
            return new Phrase(emptyString, font);
        }

        // With no parameters, markers are left in the text as they are.
        if (params == null || params.length == 0) {
            return new Phrase(acronym, font);
        }

        // This phrase is filled and returned only when at least one marker is found.
        Phrase phrase = new Phrase();

        Vector vectorParams = new Vector();
        // Collects matches grouped by parameter number (all of #0#, then all of #1#, and so on),
        // not in text order; the sort below fixes the order.
        for (int i = 0; params != null && i < params.length; i++) {
            String currentParamKey = paramSeparator + i + paramSeparator;
            int indexInString = -1;
            // Each pass resumes one character after the previous match, so a marker that appears
            // twice, as in "#0# / #0#", produces two entries with the same value. The first search
            // starts at -1+1=0.
            do { //Because the same param may be defined twice :)
                indexInString = acronym.indexOf(currentParamKey, indexInString + 1);
                if (indexInString > -1) {
                    // The entry records the marker text, the value that replaces it, and the
                    // position where the marker starts in the template.
                    GenericKeyValuePair intKeyValuePair = new GenericKeyValuePair();
                    intKeyValuePair.key = currentParamKey;
                    intKeyValuePair.value = params[i];
                    intKeyValuePair.index = indexInString;
                    vectorParams.add(intKeyValuePair);
                }
            } while (indexInString>-1);
        }

        //On an ascendent sorting according to indexInString
        for (int i = 0;i < vectorParams.size(); i++) {
            // An exchange sort on index puts the entries in text order, which the substring loop
            // below needs. For example, "#1# and #0#" is collected as #0# at 8 and then #1# at 0,
            // and is swapped to 0, 8.
            GenericKeyValuePair key1 = (GenericKeyValuePair) vectorParams.get(i);

            for (int j=i+1; j< vectorParams.size();j++) {
                GenericKeyValuePair key2 = (GenericKeyValuePair) vectorParams.get(j);
                if (key2.index < key1.index) {
                    vectorParams.set(i, key2);
                    vectorParams.set(j, key1);
                    // Keeps key1 pointing at the smallest entry now at position i, so later
                    // comparisons test against the current minimum.
                    key1 = key2;
                }
            }
        }

        // Parameters were given but the template contains none of their markers, so the plain text
        // is returned.
        if (!vectorParams.isEmpty()) {
            int lastIndex = 0;
            for (int i = 0;i < vectorParams.size(); i++) {
                GenericKeyValuePair ikvp = (GenericKeyValuePair) vectorParams.get(i);
                // Text between the end of the previous marker and the start of this one. Adjacent
                // markers produce an empty piece.
                phrase.add(new Phrase(acronym.substring(lastIndex, ikvp.index), font));
                phrase.add(new Phrase(ikvp.value, paramsFont));
                // Skips past the whole marker. Its length grows with the number of digits, so
                // "#12#" advances by 4.
                lastIndex = ikvp.index + ikvp.key.length();
            }
            // Adds the text after the last marker only if there is any.
            if (lastIndex < acronym.length()) {
                phrase.add(new Phrase(acronym.substring(lastIndex, acronym.length()), font));
            }
            return phrase;
        } else {
            return new Phrase(acronym, font);
        }
    }

    /**
     * A blank cell in the default font, keeping PdfPCell's default border.
     */
    public static PdfPCell Cell() {
        return new PdfPCell(new Phrase(emptyString));
    }

    /**
     * The blank cell with its border removed, used as a spacer.
     */
    public static PdfPCell NoBorderCell() {
        PdfPCell cell = Cell();
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }


    /**
     * The NoBorder*Cell text overloads fix NO_BORDER and vertical ALIGN_MIDDLE. They pass null as
     * the second and third texts, so only cellText is shown and the smallFont arguments have no
     * effect.
     */
    public static PdfPCell NoBorderCenterCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderCenterCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Defaults to normalFont and a column span of 1.
     */
    public static PdfPCell NoBorderCenterCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * The phrase already carries its fonts, so only the border and alignments are applied.
     */
    public static PdfPCell NoBorderCenterCell(Phrase phrase) {
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderRightCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderRightCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderRightCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderRightCell(Phrase phrase) {
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderLeftCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderLeftCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderLeftCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.NO_BORDER, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell NoBorderLeftCell(Phrase phrase) {
        return Cell(phrase, Rectangle.NO_BORDER, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Lets the caller choose the horizontal alignment and keeps vertical ALIGN_MIDDLE.
     */
    public static PdfPCell NoBorderCell(String cellText, Font font, int hAlign, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, hAlign, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderCell(String cellText, Font font, int hAlign, int vAlign, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.NO_BORDER, hAlign, vAlign, colSpan);
    }

    /**
     * Only one of the extra texts is shown: cellText3 is appended only when cellText2 is null.
     */
    public static PdfPCell NoBorderCell(String cellText, Font font, String cellText2, Font font2, String cellText3, Font font3, int hAlign, int vAlign, int colSpan) {
        return Cell(cellText, font, cellText2, font2, cellText3, font3, Rectangle.NO_BORDER, hAlign, vAlign, colSpan);
    }

    /**
     * Passes emptyString rather than null as the third text. A null cellText2 therefore appends a
     * single space in smallFont after cellText.
     */
    public static PdfPCell NoBorderCell(String cellText, Font font, String cellText2, Font font2, int hAlign, int vAlign, int colSpan) {
        return Cell(cellText, font, cellText2, font2, emptyString, smallFont, Rectangle.NO_BORDER, hAlign, vAlign, colSpan);
    }

    /**
     * Boxed centred cell whose second text, if not null, follows the first after a space.
     */
    public static PdfPCell CenterCell(String cellText, Font font, String cellText2, Font font2, int colSpan) {
        return Cell(cellText, font, cellText2, font2, null, smallFont, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell CenterCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell CenterCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell LeftCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell RightCell(Phrase phrase) {
        return Cell(phrase, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Nests a whole table inside a cell using PdfPCell's table constructor, then applies the same
     * four layout settings as the Phrase-based Cell.
     */
    public static PdfPCell Cell(PdfPTable table, int border, int hAlign, int vAlign, int colSpan) {
        PdfPCell cell = new PdfPCell(table);
        cell.setBorder(border);
        cell.setHorizontalAlignment(hAlign);
        cell.setVerticalAlignment(vAlign);
        cell.setColspan(colSpan);
        return cell;
    }
    /**
     * The six table-wrapping variants differ only in border (BOX or NO_BORDER) and horizontal
     * alignment, and all are vertically centred.
     */
    public static PdfPCell RightCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell CenterCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell LeftCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderRightCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.NO_BORDER, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderCenterCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.NO_BORDER, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, colSpan);
    }

    public static PdfPCell NoBorderLeftCell(PdfPTable table, int colSpan) {
        return Cell(table, Rectangle.NO_BORDER, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, colSpan);
    }

    /**
     * The boxed text overloads mirror the NoBorder ones but use Rectangle.BOX.
     */
    public static PdfPCell CenterCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell CenterCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_CENTER, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Boxed right-aligned cell with an optional second text in font2.
     */
    public static PdfPCell RightCell(String cellText, Font font, String cellText2, Font font2, int colSpan) {
        return Cell(cellText, font, cellText2, font2, null, smallFont, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell RightCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell RightCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }
    public static PdfPCell RightCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_RIGHT, Element.ALIGN_MIDDLE, 1);
    }

    public static PdfPCell LeftCell(String cellText, Font font, String cellText2, Font font2, int colSpan) {
        return Cell(cellText, font, cellText2, font2, null, smallFont, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell LeftCell(String cellText, Font font, int colSpan) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, colSpan);
    }
    public static PdfPCell LeftCell(String cellText, Font font) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }
    public static PdfPCell LeftCell(String cellText) {
        return Cell(cellText, normalFont, null, smallFont, null, smallFont, Rectangle.BOX, Element.ALIGN_LEFT, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Boxed cell with caller-chosen alignments and an optional second text.
     */
    public static PdfPCell Cell(String cellText, Font font, String cellText2, Font font2, int hAlign, int vAlign, int colSpan) {
        return Cell(cellText, font, cellText2, font2, null, smallFont, Rectangle.BOX, hAlign, vAlign, colSpan);
    }

    /**
     * Boxed, vertically centred, spanning one column.
     */
    public static PdfPCell Cell(String cellText, Font font, int hAlign) {
        return Cell(cellText, font, null, smallFont, null, smallFont, Rectangle.BOX, hAlign, Element.ALIGN_MIDDLE, 1);
    }

    /**
     * Builds a phrase from cellText, then appends " " + cellText2 in font2, or, only when
     * cellText2 is null, " " + cellText3 in font3. For example, ("Sum", bold, "RON", small, ...)
     * shows "Sum RON" with "RON" in the small font.
     */
    public static PdfPCell Cell(String cellText, Font font, String cellText2, Font font2, String cellText3, Font font3, int border, int hAlign, int vAlign, int colSpan) {
        Phrase phrase = new Phrase(cellText, font);
        if (cellText2 != null)
            phrase.add(new Phrase(" " + cellText2, font2));
        else if (cellText3 != null)
            phrase.add(new Phrase(" " + cellText3, font3));

        return Cell(phrase, border, hAlign, vAlign, colSpan);
    }


    /**
     * Each text and phrase cell builder ends here, except Cell and NoBorderCell with no arguments,
     * which return before any layout is set.
     */
    public static PdfPCell Cell(Phrase phrase, int border, int hAlign, int vAlign, int colSpan) {
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(border);
        cell.setHorizontalAlignment(hAlign);
        cell.setVerticalAlignment(vAlign);
        cell.setColspan(colSpan);
        return cell;
    }


    /**
     * A two-column, full-width borderless layout that shifts text right. indentPercent 15 gives
     * relative widths {15, 85}, with an empty first cell and the text in the second.
     */
    public static PdfPTable IndentTable(String text, int indentPercent) {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        int[] colWidthPercentage = {indentPercent, 100 - indentPercent};
        try {

            // setWidths can throw a checked exception; if it does, the stack trace is printed and
            // the table is still returned.
            table.setWidths(colWidthPercentage);

            // The empty cell fills the indent column, so the text lands in the second column.
            PdfPCell cell = new PdfPCell(new Phrase(emptyString , normalFont));
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(text, normalFont));
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Same as the previous IndentTable, but both cells use the given font instead of normalFont.
     */
    public static PdfPTable IndentTable(String text, int indentPercent, Font font) {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        int[] colWidthPercentage = {indentPercent, 100 - indentPercent};
        try {

            table.setWidths(colWidthPercentage);

            PdfPCell cell = new PdfPCell(new Phrase(emptyString , font));
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

            cell = new PdfPCell(new Phrase(text, font));
            cell.setBorder(Rectangle.NO_BORDER);
            table.addCell(cell);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Equal-width columns across the full page width.
     */
    public static PdfPTable Table(int colsSize) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(100);
        return table;
    }

    /**
     * The widths are relative, so {1, 3} and {25, 75} give the same layout. A null array keeps
     * equal widths, and an exception from setWidths is printed and the table is still returned.
     */
    public static PdfPTable Table(int colsSize, int[] colWidthPercentage) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(100);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Like the previous Table, but the caller sets the percentage of the available width the table
     * occupies.
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int[] colWidthPercentage) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Adds the phrase titles first, then the string titles. Cells flow left to right into rows of
     * colsSize, so two arrays of colsSize each form two header rows.
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, Phrase[] columnTitlePhrases, String[] columnTitles, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitlePhrases != null && i < columnTitlePhrases.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitlePhrases[i]));
        }

        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }
        return table;
    }

    /**
     * Two header rows of plain strings, both in the same font.
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, String[] columnTitles, String[] columnTitles2, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }

        for (int i = 0; columnTitles2 != null && i < columnTitles2.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles2[i], font));
        }
        return table;
    }

    /**
     * After the phrase titles, adds one cell per column reading "1.", "2.", and so on. colsSize 3
     * adds "1.", "2." and "3.".
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, Phrase[] columnTitlePhrases, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitlePhrases != null && i < columnTitlePhrases.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitlePhrases[i]));
        }

        for (int i = 0; i < colsSize; i++) {
            table.addCell(PDFCommon.CenterCell("" + (i + 1) + ".", font));
        }
        return table;
    }

    /**
     * Same as the previous Table, but with string titles followed by the column-number row.
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, String[] columnTitles, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }

        for (int i = 0; i < colsSize; i++) {
            table.addCell(PDFCommon.CenterCell("" + (i + 1) + ".", font));
        }
        return table;
    }

    /**
     * Always centres the table horizontally and adds a single title row.
     */
    public static PdfPTable Table(int colsSize, float tableWidthPercent, int[] colWidthPercentage, String[] columnTitles, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(Element.ALIGN_CENTER); //In the middle

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }

        return table;
    }

    /**
     * The column widths given in points also serve as the relative widths.
     */
    public static PdfPTable Table(float baseWidth, float[] colWidthPoint, String[] columnTitles, Font font) {
        PdfPTable table = new PdfPTable(colWidthPoint);
        //Before de table marging
        float tableWidth =  lineWidth;
        if  (colWidthPoint!= null) {
            for (int i = 0; i< colWidthPoint.length; i++) {
                tableWidth += colWidthPoint[i] + lineWidth;
            }
        }

        // Converts the summed width into a percentage of baseWidth. Widths {100, 200} give 3 +
        // (100+3) + (200+3) = 309, and with baseWidth 500 the table takes 61.8% and is
        // left-aligned.
        table.setWidthPercentage(tableWidth * 100 / baseWidth);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);


        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }

        return table;
    }

    /**
     * Builds the same layout as the seven-argument Table with phrase and string title rows, with
     * header cells made by CenterCell.
     */
    public static PdfPTable NoBorderTable(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, Phrase[] columnTitlePhrases, String[] columnTitles, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitlePhrases != null && i < columnTitlePhrases.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitlePhrases[i]));
        }

        for (int i = 0; columnTitles != null && i < columnTitles.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitles[i], font));
        }
        return table;
    }

    /**
     * Builds the same layout as the Table with phrase titles followed by the column-number row.
     */
    public static PdfPTable NoBorderTable(int colsSize, float tableWidthPercent, int hAlign, int[] colWidthPercentage, Phrase[] columnTitlePhrases, Font font) {
        PdfPTable table = new PdfPTable(colsSize);
        table.setWidthPercentage(tableWidthPercent);
        table.setHorizontalAlignment(hAlign);

        try {

            if (colWidthPercentage != null)
                table.setWidths(colWidthPercentage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; columnTitlePhrases != null && i < columnTitlePhrases.length; i++) {
            table.addCell(PDFCommon.CenterCell(columnTitlePhrases[i]));
        }

        for (int i = 0; i < colsSize; i++) {
            table.addCell(PDFCommon.CenterCell("" + (i + 1) + ".", font));
        }
        return table;
    }

    /**
     * Appends boxed, centred normalFont cells numbered dmin through dmax inclusive, so 2 and 4 add
     * "2.", "3." and "4.". If dmin > dmax, nothing is added. Returns the same table so calls can
     * be chained.
     */
    public static PdfPTable addColumnsNo(PdfPTable table, int dmin, int dmax) {
        for (int i = dmin; i <= dmax; i++) {
             table.addCell(PDFCommon.CenterCell(""+i + "."));
        }
        return table;
    }
}
