package ro.dalviro.utils.reportengine.data.export;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.StringTokenizer;
import java.util.Vector;

import ro.dalviro.utils.reportengine.data.ReportColumn;
import ro.dalviro.utils.reportengine.generic.utils.StringUtils;

/**
 * This class is a generic column which is export aware.
 *
 */
public class ExportColumn
{
	// minimum size of a column (pixels)
	public static final float		MIN_WIDTH			= 20;
	// coloana (din tabel html)
	public String					alias				= null;						// coloana (din tabel DB)
	public String					displayName			= null;
	// statistici date coloane
	private boolean					hasNoData			= false;					// coloana este empty
	/**
	 * Pixel width of the widest value; -1 means not yet measured, and getMaxLenght fills it on
	 * first call.
	 */
	private int						maxLength			= -1;						// cea mai lunga valoare (afisata)
	/**
	 * Starts at -1 so any word, even a one-letter one, replaces it; after computeMinWidthAndWeight
	 * it holds the pixel width of the longest word.
	 */
	private int						minLength			= -1;						// ex: cel mai lung cuvant (crapat)
	/**
	 * Header length in characters plus the length of every whitespace-separated word in the
	 * values.
	 */
	private long					weight				= -1;						// preponderenta
	/**
	 * -1 means no width; ReportDataSet treats any value of 0 or more as a fixed column width.
	 */
	private int						width				= -1;                       // latimea datei de pe ecran
	private boolean					noWrap				= false;                    // (rulez) pe o linie
	// latimi calculate pt pdf
	public float					alocatedWidth		= -1;						// latimea alocata pt printare pdf pixels
	public int						alocatedWidthPercent= 1;						// latimea alocata pt printare pdf in %
	// formatarile utilizate pt conversia valorilor
	public String					format				= null;                     // date, number, time
	// obiectele necesare formatarii respectiv calcularilor
	public ReportColumn				reportColumn		= null;                     // coloana asignata aici
	// date of this column
	public String					align				= null;						// alginment-ul coloanei center, left or right
	public String					type				= "s";						// tipul coloanei i,s,d,t,n
	// continutul coloanei, obtinut prin executarea domain-ului, se potriveste cu valoarea afisata pe ecran
	private Vector					values				= new Vector();				// Vector of Strings (html) / byte[] for images

	public ExportColumn(ReportColumn reportColumn)
	{
		alias = reportColumn.columnName;
		displayName = reportColumn.getDisplayName();
		setWidth(reportColumn.columnWidth);
		setNoWrap(reportColumn.noWrap);
		// get all fields
		format = reportColumn.format;
		align = reportColumn.align;
		// store the reference to columns definition
		this.reportColumn = reportColumn;
	}

	// widest rendered value in pixels, computed once and cached
	public int getMaxLenght(FontMetrics fm)
	{
		// Cached after the first call, so values added later are not measured again.
		if (maxLength >= 0)
		{
			return maxLength;
		}
		maxLength = 0;
		for (int i = 0; i < values.size(); i++)
		{
			if (values.get(i) != null)
			{
				// Every non-null entry must be a String here; a byte[] image value fails this
				// cast.
				int width = fm.stringWidth(StringUtils.computeFromHtmlToTextString((String) values.get(i)));
				if (width > maxLength)
				{
					maxLength = width;
				}
			}
		}
		return maxLength;
	}

	/**
	 * Example: header "Name" and values "John Smith" and "Al" give weight 4+4+5+2 = 15, and
	 * minLength becomes the pixel width of "Smith".
	 */
	public void computeMinWidthAndWeight(Graphics g, FontMetrics fm)
	{
		String biggestWord = "";
		// initializam weight-ului cu lungimea headerului coloanelor
		// ne asiguram ca preferam coloanele cu content numeric (vor avea o pondere
		// mai mica)
		weight = displayName.length();
		for (int i = 0; i < values.size(); i++)
		{
			String val = StringUtils.computeFromHtmlToTextString((String) values.get(i));
			// tokenizam fiecare string si contorizam weight-ul
			StringTokenizer tokens = new StringTokenizer(val); // space is default delimitor
			while (tokens.hasMoreTokens())
			{
				String word = tokens.nextToken();
				// compute the weight
				weight += word.length();
				// compute the biggest word of the lot
				if (word.length() > minLength)
				{
					minLength = word.length();
					biggestWord = word;
				}
			}
		}
		// True when no value added any word characters, i.e. every value was empty or whitespace.
		hasNoData = (weight == displayName.length());
		// calculam si pt display name (daca nu exista date coloane)
		String val = StringUtils.computeFromHtmlToTextString(displayName);
		// tokenizam fiecare string
		StringTokenizer tokens = new StringTokenizer(val); // space is default delimitor
		// Header words can set the longest word, so an empty column still gets a usable minimum
		// width.
		while (tokens.hasMoreTokens())
		{
			String word = tokens.nextToken();
			// compute the biggest word of the lot
			if (word.length() > minLength)
			{
				minLength = word.length();
				biggestWord = word;
			}
		}
		// si atribuim lungimea in pixeli ai aceui cuvint
		Rectangle2D lbounds = fm.getStringBounds(biggestWord, g);
		// Pixel width truncated to int.
		minLength = (int) lbounds.getWidth();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	/**
	 * Null or unparsable text throws inside parseInt and is swallowed, leaving the previous width
	 * unchanged.
	 */
	public void setWidth(String width)
	{
		try
		{
			this.width = Integer.parseInt(width);
		}
		catch (Exception e)
		{
		}
	}

	public boolean getNoWrap()
	{
		return noWrap;
	}

	public void setNoWrap(boolean noWrap)
	{
		this.noWrap = noWrap;
	}

	public void addValue(String val)
	{
		values.add(val);
	}

	public String getValue(int index)
	{
		return StringUtils.computeFromHtmlToTextString((String) values.get(index));
	}

	public void addValue(byte[] val)
	{
		values.add(val);
	}

	public byte[] getValueBytes(int index)
	{
		return (byte[]) values.get(index);
	}

	public int getMinLength()
	{
		return minLength;
	}

	public long getWeight()
	{
		return weight;
	}

	public boolean getHasNoData()
	{
		return hasNoData;
	}

	public void setHasNoData(boolean hasNoData)
	{
		this.hasNoData = hasNoData;
	}
}
