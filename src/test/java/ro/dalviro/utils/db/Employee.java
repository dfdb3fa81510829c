package ro.dalviro.utils.db;

import java.sql.Timestamp;

/** A caller's bean for table EMP: accessors named after the lower-cased columns. */
public class Employee {
	private Long id;
	private String name;
	private Double salary;
	private Timestamp hired;

	public Long getId() { return id; }
	public void setId(Long id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Double getSalary() { return salary; }
	public void setSalary(Double salary) { this.salary = salary; }
	public Timestamp getHired() { return hired; }
	public void setHired(Timestamp hired) { this.hired = hired; }
}
