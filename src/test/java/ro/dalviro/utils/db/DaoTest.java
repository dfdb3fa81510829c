/*
 * Exercises the db package against one EMP table and one sequence, created once and shared by all
 * tests. It covers table descriptors and their type mapping, bean and DBRow insert, find, update
 * and remove through DAORow, and DBHelper statements, aggregates and counts, including work on a
 * caller's own connection. Rows left by one test stay for the next, and a unique NAME column lets
 * the duplicate-key error be provoked.
 */
package ro.dalviro.utils.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;

class DaoTest {

	/**
	 * Reads arguments as value, type pairs; each type must be an Integer, and an odd count fails
	 * on the missing type.
	 */
	static Vector params(Object... valueTypePairs) {
		Vector v = new Vector();
		for (int i = 0; i < valueTypePairs.length; i += 2)
			v.add(new DBBindParameter(valueTypePairs[i], (Integer) valueTypePairs[i + 1]));
		return v;
	}

	@BeforeAll
	static void schema() throws Exception {
		// NAME is unique so that a duplicate insert can fail; SEQ_EMP serves getNextVal.
		DBHelper.executeUpdateStatement("create table EMP (ID NUMBER(10) primary key, NAME VARCHAR2(40) unique, "
				+ "SALARY NUMBER(10,2), HIRED DATE, ACTIVE CHAR(1), PHOTO RAW(100))", null);
		DBHelper.executeUpdateStatement("create sequence SEQ_EMP", null);
	}

	@Test
	void descriptorsMapOracleTypesAndThePrimaryKey() throws Exception {
		// Looked up with a lower-case name.
		IDBTableDescriptor emp = DBFactory.getTableDescriptor("emp");
		assertEquals("ID", emp.getPkColumnName());
		assertEquals("[ID, NAME, SALARY, HIRED, ACTIVE, PHOTO]", emp.getColumns().keySet().toString());
		DBRow row = new DBRow("EMP");
		int[] types = new int[6];
		int i = 0;
		for (Object column : emp.getColumns().keySet())
			types[i++] = row.getType((String) column);
		// Expected mapping: NUMBER(10) to long, NUMBER(10,2) to double, DATE to date, CHAR(1) to
		// string and RAW to bytes.
		assertArrayEquals(new int[] { DBColumnDescriptor.TYPE_LONG, DBColumnDescriptor.TYPE_STRING,
				DBColumnDescriptor.TYPE_DOUBLE, DBColumnDescriptor.TYPE_DATE, DBColumnDescriptor.TYPE_STRING,
				DBColumnDescriptor.TYPE_BYTES }, types);
		assertThrows(UTLSystemException.class, () -> DBFactory.getTableDescriptor("NO_SUCH_TABLE"));
	}

	/** A bean whose key getter returns an Integer. */
	public static class Clerk {
		Integer id;
		public Integer getId() { return id; }
		public String getName() { return "Clerk"; }
	}

	@Test
	void beansAreInsertedFoundUpdatedAndRemoved() throws Exception {
		Employee ana = new Employee();
		ana.setName("Ana");
		ana.setSalary(1500.5);
		ana.setHired(Timestamp.valueOf("2020-01-05 00:00:00"));
		// The insert returns the new key and sets it on the bean.
		Long id = DAORow.dbInsert(ana, "EMP");
		assertEquals(id, ana.getId());
		Employee found = (Employee) DAORow.findByPK("EMP", id, Employee.class);
		assertEquals("Ana", found.getName());
		assertEquals(Timestamp.valueOf("2020-01-05 00:00:00"), found.getHired());
		found.setSalary(2000.0);
		assertEquals(1, DAORow.dbUpdate(found, "EMP"));
		assertEquals(2000.0, ((Employee) DAORow.getSingleRow("EMP", "NAME = ?",
				params("Ana", DBColumnDescriptor.TYPE_STRING), Employee.class)).getSalary());
		Clerk clerk = new Clerk();
		clerk.id = id.intValue();
		// An Integer key still finds the row that was inserted under a Long.
		assertEquals(1, DAORow.dbUpdate(clerk, "EMP"));
		assertEquals("Clerk", ((Employee) DAORow.findByPK("EMP", id, Employee.class)).getName());
		DAORow.dbRemove(id, "EMP");
		assertNull(DAORow.findByPK("EMP", id));
		// Removing a row that is already gone is a system error.
		assertThrows(UTLSystemException.class, () -> DAORow.dbRemove(id, "EMP"));
	}

	@Test
	void rowsAreTypedInsertedAndQueried() throws Exception {
		for (String name : new String[] { "Dan", "Bob", "Cid" }) {
			DBRow row = new DBRow("EMP");
			row.setString("NAME", name);
			// Salary is 300 plus the code of the first letter: Dan 368, Bob 366, Cid 367.
			row.setDouble("SALARY", new Double(name.length() * 100 + name.charAt(0)));
			row.setBoolean("ACTIVE", !name.equals("Cid"));
			row.setBytes("PHOTO", name.getBytes());
			DAORow.dbInsert(row);
			assertTrue(row.getLong("ID") > 0);
		}
		// Ordered by NAME, the two active rows are Bob, then Dan; Cid is inactive.
		Vector rows = DAORow.getRows("EMP", "ACTIVE = ?", "NAME", params("Y", DBColumnDescriptor.TYPE_STRING));
		assertEquals(2, rows.size());
		DBRow bob = (DBRow) rows.get(0);
		assertEquals("Bob", bob.getString("NAME"));
		// true is stored as Y, which the filter above matched, and is read back as Boolean.TRUE.
		assertEquals(Boolean.TRUE, bob.getBoolean("ACTIVE"));
		assertArrayEquals("Bob".getBytes(), bob.getBytes("PHOTO"));
		bob.setDouble("SALARY", 999.0);
		Connection c = DBConnection.getConnection();
		try {
			assertEquals(1, DAORow.dbUpdate(c, bob));
		} finally {
			DBConnection.releaseConnection(c);
		}
		assertEquals(999.0, DBHelper.getAgregateSQLStatement("select max(SALARY) M from EMP", "M"));
		assertEquals(3, DBHelper.getCount("EMP", "NAME in (?, ?, ?)",
				params("Dan", DBColumnDescriptor.TYPE_STRING, "Bob", DBColumnDescriptor.TYPE_STRING, "Cid",
						DBColumnDescriptor.TYPE_STRING)));
		// The largest NAME among the active rows is Dan, which sorts after Bob.
		assertEquals("Dan", DBHelper.getAGF(DBHelper.AGF_MAX, "NAME", "EMP", "ACTIVE = ?",
				params("Y", DBColumnDescriptor.TYPE_STRING)));
		// Two rows match, so asking for a single row is a system error.
		assertThrows(UTLSystemException.class, () -> DAORow.getSingleRow("EMP", "ACTIVE = 'Y'", null));
		assertEquals(2, DAORow.deleteRows("EMP", "NAME", new String[] { "Bob", "Cid" }));
		// Dan is the only row expected to remain.
		assertEquals(1, DAORow.getRows("EMP", null, null).size());
	}

	@Test
	void updatesOnTheCallersConnectionAndDuplicateKeys() throws Exception {
		Connection c = DBConnection.getConnection();
		try {
			Long id = DBHelper.getNextVal(c, "SEQ_EMP");
			assertEquals(1, DBHelper.executeUpdateStatement(c, "insert into EMP (ID, NAME, HIRED) values (?, ?, ?)",
					params(id, DBColumnDescriptor.TYPE_LONG, "Eve", DBColumnDescriptor.TYPE_STRING,
							Timestamp.valueOf("2021-03-04 10:00:00"), DBColumnDescriptor.TYPE_DATE)));
			// Committed before the next insert, which passes no connection.
			c.commit();
			UTLBusinessException duplicate = assertThrows(UTLBusinessException.class,
					() -> DBHelper.executeUpdateStatement("insert into EMP (ID, NAME) values (?, ?)",
							params(id + 1000, DBColumnDescriptor.TYPE_LONG, "Eve", DBColumnDescriptor.TYPE_STRING)));
			assertEquals("exception.UTLBusinessException.ViolatedUniqueConstraint", duplicate.getMessageKey());
			assertEquals(Timestamp.valueOf("2021-03-04 10:00:00"),
					((DBRow) DAORow.getSingleRow(c, "EMP", "ID = ?", params(id, DBColumnDescriptor.TYPE_LONG)))
							.getTimestamp("HIRED"));
		} finally {
			DBConnection.releaseConnection(c);
		}
	}
}
