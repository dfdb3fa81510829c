/*
 * Maps the EMP table for the data report engine and for tests that hand rows to it directly. Only
 * id, name and salary can be set from code. hired and deptId are filled only when the row is
 * loaded from the table, so they stay null on rows built with the three-argument constructor.
 */
package ro.dalviro.utils.reportengine.data;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** The caller's entity over table EMP, for the data report engine. */
@Entity
@Table(name = "EMP")
public class Person implements Serializable {
	@Id
	private Long id;
	private String name;
	private Double salary;
	@Temporal(TemporalType.TIMESTAMP)
	private Date hired;
	@Column(name = "DEPT_ID")
	private Long deptId;

	public Person() {
	}

	public Person(long id, String name, double salary) {
		this.id = id;
		this.name = name;
		this.salary = salary;
	}

	public Long getId() { return id; }
	public String getName() { return name; }
	public Double getSalary() { return salary; }
	public Date getHired() { return hired; }
	public Long getDeptId() { return deptId; }
}
