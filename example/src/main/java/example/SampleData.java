package example;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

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
				String name = FIRST[i % FIRST.length] + " " + LAST[i % LAST.length];
				DBHelper.executeUpdateStatement("insert into EMP values (" + i + ", '" + name + "', "
						+ (1500 + (i * 137) % 3000) + ", DATE '2019-01-01' + " + (i * 23) + ", " + (10 * (1 + i % 3))
						+ ", " + (7 * 3600 + (i % 8) * 900) + ")", null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
	}
}
