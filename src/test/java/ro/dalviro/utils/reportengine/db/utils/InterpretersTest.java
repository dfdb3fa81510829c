/*
 * Builds a ReportColumn C of a given type and format, and a FilteredField reading the form key
 * sqlPC. It then asks Interpreters.interpretParameter to turn one filter text into an SQL fragment
 * over alias o. The fragments are compared exactly, spaces included.
 */
package ro.dalviro.utils.reportengine.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;

class InterpretersTest {

	private static String interpret(String type, String format, String filter) throws Exception {
		ReportColumn column = new ReportColumn("C", "C", null, false, true, true, type, null, !type.equals("s"), false,
				null, "C", null, format, false, false, null, true, true, true, null, Locale.ENGLISH);
		// The field is linked to its column after construction, by assignment.
		FilteredField field = new FilteredField("sqlPC", "C", (String) null, false, true);
		field.reportColumn = column;
		Map arguments = new HashMap();
		arguments.put("sqlPC", filter);
		return Interpreters.interpretParameter(arguments, field, null, Locale.ENGLISH, "o");
	}

	/**
	 * A string column gets a LIKE in which both sides are upper-cased.
	 */
	private static String like(String pattern) {
		return " ( UPPER( o.C ) LIKE  UPPER( '" + pattern + "' )  ) ";
	}

	@Test
	void laterCommandsNeverMatchInsideEarlierReplacementsOrOperators() throws Exception {
		// "a" occurs again inside the SQL the first command produced, and inside " and "
		assertEquals(" and ( " + like("%a") + " or " + like("a%") + " ) ", interpret("s", null, "%a^a"));
		// The second command's a must not be matched inside the " and " produced for the first.
		assertEquals(" and ( " + like("d%") + " and " + like("a%") + " ) ", interpret("s", null, "d&a"));
		// ab begins with a, yet each alternative gets its own single trailing %.
		assertEquals(" and ( " + like("a%") + " or " + like("ab%") + " ) ", interpret("s", null, "a^ab"));
	}

	@Test
	void stringCommands() throws Exception {
		// A quote is doubled for SQL, and && stands for a literal &.
		assertEquals(" and ( " + like("it''s%") + " ) ", interpret("s", null, "it's"));
		assertEquals(" and ( " + like("a&b%") + " ) ", interpret("s", null, "a&&b"));
		assertEquals(" and (  ( UPPER( o.C ) !=  UPPER( 'jones' )  )  ) ", interpret("s", null, "!=jones"));
		// Null tests take no UPPER. A column of unknown type uses a plain LIKE, and #NULL! adds no
		// condition at all.
		assertEquals(" and (  ( o.C is null  )  ) ", interpret("s", null, "=null"));
		assertEquals(" and (  ( o.C LIKE  'q%'  )  ) ", interpret("unknown", null, "q"));
		assertEquals("", interpret("s", null, "#NULL!"));
	}

	@Test
	void groupsTheUtf8LettersOfALabel() {
		assertEquals("\u0103\u015f\u0163 \u00e2\u00ee", Utils.stringGroup("\u0103\u015f\u0163 \u00e2\u00ee"));
	}

	@Test
	void numberDateAndTimeCommands() throws Exception {
		// The value is kept as formatted, and NLS_NUMERIC_CHARACTERS '.,' tells TO_NUMBER that the
		// dot is the decimal character and the comma the group character.
		assertEquals(" and (  ( o.C >=  TO_NUMBER( '1,250.5', '999G999G999G999G999G999G999G999G999G999G999G999G999D99',"
				+ " 'NLS_NUMERIC_CHARACTERS = ''.,''' )  )  ) ", interpret("n", "#,##0.00", ">=1,250.5"));
		// The filter 100000 is rewritten with the column's #,##0.00 grouping as 100,000.
		assertTrue(interpret("n", "#,##0.00", "<100000").contains("TO_NUMBER( '100,000', "));
		assertEquals(" and (  ( o.C is not null  )  ) ", interpret("n", "#,##0.00", "!=null"));
		assertEquals(" and (  ( o.C <  TO_DATE( '01/02/2020', 'dd/MM/yyyy' )  )  ) ",
				interpret("d", "dd/MM/yyyy", "<01/02/2020"));
		// Times become seconds since midnight: 8 × 3600 + 5 × 60 = 29100 and 17 × 3600 = 61200,
		// and ^ joins them with or.
		assertEquals(" and (  ( o.C =  29100  )  or  ( o.C >=  61200  )  ) ", interpret("t", "HH:mm", "08:05^>=17:00"));
	}
}
