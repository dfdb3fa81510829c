package ro.dalviro.utils.reportengine.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ro.dalviro.utils.reportengine.db.ReportColumn;
import ro.dalviro.utils.reportengine.db.searchengine.FilteredField;

class FilterRangesTest {

	private static String interpret(String filter) throws Exception {
		ReportColumn column = new ReportColumn("NAME", "Name", null, false, true, true, "s", null, false, false,
				null, "NAME", null, null, false, false, null, true, true, true, null, Locale.ENGLISH);
		FilteredField field = new FilteredField("sqlPNAME", "Name", (String) null, false, true);
		field.reportColumn = column;
		Map arguments = new HashMap();
		arguments.put("sqlPNAME", filter);
		return Interpreters.interpretParameter(arguments, field, null, Locale.ENGLISH, "o");
	}

	@Test
	void laterCommandsNeverMatchInsideEarlierReplacements() throws Exception {
		// the second command "a" occurs inside the SQL the first one produced ('%a', UPPER)
		assertEquals(" and (  ( UPPER( o.NAME ) LIKE  UPPER( '%a' )  )  or  ( UPPER( o.NAME ) LIKE  UPPER( 'a%' )  )  ) ",
				interpret("%a^a"));
		assertEquals(" and (  ( UPPER( o.NAME ) LIKE  UPPER( '%smith' )  )  and  ( UPPER( o.NAME ) !=  UPPER( 'jones' )  )  ) ",
				interpret("%smith&!=jones"));
		assertEquals(" and (  ( o.NAME is null  )  ) ", interpret("=null"));
	}
}
