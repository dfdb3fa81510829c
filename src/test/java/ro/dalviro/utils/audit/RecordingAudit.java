package ro.dalviro.utils.audit;

import java.util.ArrayList;
import java.util.List;

/** The caller's audit implementation, named by audit.implementation: it records each event. */
public class RecordingAudit extends Audit {

	public static final List<String> events = new ArrayList<String>();

	public void execute(String obiectInstanta, String type) {
		events.add(userFullName + "@" + ipAddress + " " + obiectInstanta + " " + type + " " + registeredColumns);
	}
}
