/*
 * Servlet listener that, on startup, creates EMP and inserts 40 generated rows through DBHelper,
 * one statement per row with bound parameters; nothing is removed on shutdown.
 */
package example;

import java.time.LocalDate;
import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import ro.dalviro.utils.db.DBBindParameter;
import ro.dalviro.utils.db.DBColumnDescriptor;
import ro.dalviro.utils.db.DBHelper;

/** Creates the employees table with a few dozen rows when the application starts. */
public class SampleData implements ServletContextListener {

	private static final String[] FIRST = { "Ana", "Bogdan", "Carmen", "Dan", "Elena", "Florin", "Gabriela", "Horia" };
	private static final String[] LAST = { "Popescu", "Ionescu", "Stan", "Dumitru", "Marin" };

	public void contextInitialized(ServletContextEvent event) {
		try {
			DBHelper.executeUpdateStatement("create table EMP (ID NUMBER(10) primary key, NAME VARCHAR2(40), "
					+ "SALARY NUMBER(10,2), HIRED DATE, DEPT_ID NUMBER(4), SHIFT_START NUMBER(6))", null);
			for (int i = 1; i <= 40; i++) {
				// 8 first and 5 last names share no factor, so the 40 rows get 40 distinct name
				// pairs; i = 1 gives Bogdan Ionescu.
				String name = FIRST[i % FIRST.length] + " " + LAST[i % LAST.length];
				Vector values = new Vector();
				values.add(new DBBindParameter(Integer.valueOf(i), DBColumnDescriptor.TYPE_LONG));
				values.add(new DBBindParameter(name, DBColumnDescriptor.TYPE_STRING));
				// Salary stays within 1500..4499; i = 1 gives 1500 + 137 = 1637.
				values.add(new DBBindParameter(Integer.valueOf(1500 + (i * 137) % 3000), DBColumnDescriptor.TYPE_LONG));
				values.add(new DBBindParameter(java.sql.Date.valueOf(LocalDate.of(2019, 1, 1).plusDays(i * 23)),
						DBColumnDescriptor.TYPE_DATE));
				// Department cycles 20, 30, 10 for i = 1, 2, 3.
				values.add(new DBBindParameter(Integer.valueOf(10 * (1 + i % 3)), DBColumnDescriptor.TYPE_LONG));
				// Seconds after midnight: 7 hours plus whole quarter hours, so i = 1 gives 25200 +
				// 900 = 26100, which is 07:15.
				values.add(new DBBindParameter(Integer.valueOf(7 * 3600 + (i % 8) * 900), DBColumnDescriptor.TYPE_LONG));
				DBHelper.executeUpdateStatement("insert into EMP values (?, ?, ?, ?, ?, ?)", values);
			}
		} catch (Exception e) {
			// Any failure, such as the create statement meeting an existing table, leaves the
			// listener as an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
