/*
 * STAND-IN (stubs/): Oracle functions that the library's SQL calls, for the H2 database that
 * stands in for Oracle, MSSQL and DB2 here. Registered as aliases by h2-oracle.sql.
 */
package stubs;

import java.math.BigDecimal;

public class H2OracleFunctions {

	/**
	 * TO_NUMBER(text, mask, nls), nls being NLS_NUMERIC_CHARACTERS = 'dg', where d is the decimal character and
	 * g the group character: drops the group characters and reads the rest as a number. The mask
	 * only tells where the separators stand, so it is not read further.
	 */
	public static BigDecimal toNumber(String text, String mask, String nls) {
		if (text == null)
			return null;
		int at = nls.indexOf('\'');
		char decimal = nls.charAt(at + 1);
		char group = nls.charAt(at + 2);
		StringBuffer plain = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == decimal)
				plain.append('.');
			else if (c != group)
				plain.append(c);
		}
		return new BigDecimal(plain.toString().trim());
	}

	/**
	 * DBMS_APPLICATION_INFO.SET_CLIENT_INFO(info): Oracle shows it only in its session views,
	 * which H2 has not, so there is nothing to record.
	 */
	public static void setClientInfo(String info) {
	}
}
