/*
 * JPA entity mapping rows of the EMP table to read-only objects: the persistence provider fills
 * the fields, and there are getters but no setters. The table's SHIFT_START column has no field.
 */
package example;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** The EMP table as the data report engine reads it, through the session facade. */
@Entity
@Table(name = "EMP")
public class Employee implements Serializable {
	@Id
	private Long id;
	private String name;
	private Double salary;
	@Temporal(TemporalType.TIMESTAMP)
	private Date hired;
	/**
	 * Renamed column; the other fields use their own names.
	 */
	@Column(name = "DEPT_ID")
	private Long deptId;

	public Long getId() { return id; }
	public String getName() { return name; }
	public Double getSalary() { return salary; }
	public Date getHired() { return hired; }
	public Long getDeptId() { return deptId; }
}
