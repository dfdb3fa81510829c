/*
 * Checks that NumberTool reads a locale's separators, and that both NumberTool and DateTool return
 * null unless the whole trimmed text parses.
 */
package ro.dalviro.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ParsingTest {

	@Test
	void numbersFollowTheLocaleSeparators() {
		// German groups with '.' and uses ',' for decimals.
		assertEquals(1234.5, new NumberTool("#,##0.00", Locale.GERMAN).parseDouble("1.234,5"));
		assertEquals(1234.5, new NumberTool("#,##0.00", Locale.ENGLISH).parseDouble(" 1,234.5"));
		assertEquals(Long.valueOf(1234), new NumberTool(null, Locale.ENGLISH).parseLong("1234"));
		assertEquals(Integer.valueOf(70000), new NumberTool("#,##0", Locale.ENGLISH).parseInteger("70,000"));
	}

	@Test
	void badNumbersGiveNull() {
		// The parse stops after "12", short of the text's end, so the result is null.
		assertNull(new NumberTool("#,##0.00", Locale.ENGLISH).parseDouble("12abc"));
		assertNull(new NumberTool("#,##0.00", Locale.ENGLISH).parseFloat("abc"));
		assertNull(new NumberTool("#,##0.00", Locale.ENGLISH).parseLong(""));
	}

	@Test
	void datesParseWholeAndStrict() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		assertEquals(f.parse("05/01/2020 00:00"), DateTool.parseDateFromString(" 05/01/2020 ", "dd/MM/yyyy"));
		assertEquals(f.parse("05/01/2020 00:00"), DateTool.parseDateFromString("05/01/2020", null));
		// Strict parsing rejects a day the month lacks instead of rolling over into the next
		// month.
		assertNull(DateTool.parseDateFromString("31/02/2020", "dd/MM/yyyy"));
		assertNull(DateTool.parseDateFromString("05/01/2020x", "dd/MM/yyyy"));
		assertNull(DateTool.parseDateFromString("", "dd/MM/yyyy"));
		// Truncation drops the time of day, here 17:45.
		assertEquals(f.parse("05/01/2020 00:00"), DateTool.truncateDate(f.parse("05/01/2020 17:45")));
	}
}
