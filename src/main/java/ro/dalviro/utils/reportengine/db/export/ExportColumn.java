package ro.dalviro.utils.reportengine.db.export;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.utils.Utils;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * Structura pentru stocarea datelor tabulare in vederea exportului.
 */
public class ExportColumn {
    /** Latimea minima care trebuie afisata. */
    public static final float MIN_WIDTH = 20.0f;
    /** Aliasul coloanei (numele coloanei din raport). */
    public String alias = null;
    /** Numele afisat al coloanei. */
    public String displayName = null;
    /** Daca nu exista date. */
    private boolean hasNoData = false;
    /** Lungimea maxima. */
    private int maxLength = -1;
    /** Lungimea minima. */
    private int minLength = -1;
    /** Ponderea coloanei (suma lungimilor cuvintelor). */
    private long weight = -1;
    /** Latimea. */
    private int width = -1;
    /** Fara wrap. */
    private boolean noWrap = false;
    /** Latimea alocata. */
    public float alocatedWidth = -1;
    /** Latimea alocata in procente. */
    public int alocatedWidthPercent = 1;
    /** Format. */
    public String format = null;
    /** Coloana de raport. */
    public ReportColumn reportColumn = null;
    /** Alinierea. */
    public String align = null;
    /** Tipul. */
    public int type = -1;
    /** Index. */
    public int index = -1;
    /** Valorile. */
    private Vector values = new Vector();

    /**
     * Constructor.
     * @param reportColumn Coloana raportului.
     */
    public ExportColumn(final ReportColumn reportColumn) {
        alias = reportColumn.columnName;
        displayName = reportColumn.getDisplayName();
        setWidth(reportColumn.columnWidth);
        setNoWrap(reportColumn.noWrap);
        format = reportColumn.format;
        align = reportColumn.align;
        this.reportColumn = reportColumn;
    }

    /**
     * Latimea maxima (in pixeli) a valorilor; se calculeaza o singura data.
     * @param fm Font.
     * @return int.
     */
    public int getMaxLenght(final FontMetrics fm) {
        // A non-negative value means the width is already computed and cached; values added after
        // the first call are not measured again.
        if (maxLength >= 0) {
            return maxLength;
        }
        maxLength = 0;
        // Null entries are skipped; each value is grouped with Utils.charGroup, stripped of HTML
        // and measured in pixels with the given font.
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) != null) {
                if (fm.stringWidth(StringUtils.computeFromHtmlToTextString(Utils.charGroup((byte[])values.get(i)))) > maxLength) {
                    maxLength = fm.stringWidth(StringUtils.computeFromHtmlToTextString(Utils.charGroup((byte[])values.get(i))));
                }
            }
        }
        return maxLength;
    }

    /**
     * Parcurge pe toate cuvintele si calculeaza weight-ul fiecarei coloane.
     *
     * @param g2d Componenta grafica a paginii.
     * @param fm Fontul.
     */
    public void computeMinWidthAndWeight(final Graphics g2d, final FontMetrics fm) {
        String maxItem = "";
        // Weight starts at the header's character count and adds the length of every
        // whitespace-separated token, e.g. header "Total" (5) with values "12 345" and "7" gives 5
        // + 2 + 3 + 1 = 11.
        weight = displayName.length();
        for (int i = 0; i < values.size(); i++) {
            StringTokenizer st = new StringTokenizer(
                    StringUtils.computeFromHtmlToTextString(Utils.charGroup((byte[])values.get(i))));
            String token = "";
            while (st.hasMoreTokens()) {
                token = st.nextToken();
                weight += token.length();
                // Strict comparison keeps the first token when several share the longest length;
                // at this point minLength counts characters, not pixels.
                if (token.length() > minLength) {
                    minLength = token.length();
                    maxItem = token;
                }
            }
        }
        // True when no value produced any token, i.e. there are no values or all are empty or
        // blank.
        hasNoData = weight == displayName.length();
        // Header words compete for the longest token too, so the longest header word also sets the
        // minimum.
        StringTokenizer st = new StringTokenizer(StringUtils.computeFromHtmlToTextString(displayName));
        String token = "";
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.length() > minLength) {
                minLength = token.length();
                maxItem = token;
            }
        }
        // Converts characters to pixels: minLength becomes the rendered width of the longest
        // token, and zero when neither values nor header have a token.
        minLength = (int) (fm.getStringBounds(maxItem, g2d).getWidth());
    }

    /**
     * Get latimea.
     * @return int.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set latimea.
     * @param width Latimea.
     */
    public void setWidth(final int width) {
        this.width = width;
    }

    /**
     * Set latimea; valorile nenumerice sunt ignorate.
     * @param width1 Latimea.
     */
    public void setWidth(final String width1) {
        try {
            width = Integer.parseInt(width1);
        } catch (Exception e) {
        }
    }

    /**
     * Get NoWrap.
     * @return boolean.
     */
    public boolean getNoWrap() {
        return noWrap;
    }

    /**
     * Set NowRap.
     * @param noWrap1 NowRap.
     */
    public void setNoWrap(final boolean noWrap1) {
        noWrap = noWrap1;
    }

    /**
     * Adauga valoare.
     * @param value Valoarea.
     */
    public void addValue(final String value) {
        // Kept as bytes, as every reader expects.
        values.add(value != null ? value.getBytes() : null);
    }

    /**
     * Get valoare.
     * @param index Indexul.
     * @return String.
     */
    public String getValue(final int index) {
        // Bytes are decoded with the platform default charset, then HTML is reduced to plain text.
        return (StringUtils.computeFromHtmlToTextString(new String((byte[])values.get(index))));
    }

    /**
     * Adauga valoare.
     * @param value Valoare.
     */
    public void addValue(final byte[] value) {
        values.add(value);
    }

    /**
     * Get valoare bytes.
     * @param index Indexul.
     * @return byte[].
     */
    public byte[] getValueBytes(final int index) {
        return (byte[])values.get(index);
    }

    /**
     * Get length minim.
     * @return int.
     */
    public int getMinLength() {
        return minLength;
    }

    /**
     * Get weight.
     * @return long.
     */
    public long getWeight() {
        return weight;
    }

    /**
     * Nu are date.
     * @return boolean.
     */
    public boolean getHasNoData() {
        return hasNoData;
    }

    /**
     * Set.
     * @param hasNoData1 hasNoData.
     */
    public void setHasNoData(final boolean hasNoData1) {
        hasNoData = hasNoData1;
    }
}
