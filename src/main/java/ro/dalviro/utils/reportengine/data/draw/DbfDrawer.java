package ro.dalviro.utils.reportengine.data.draw;

import java.io.OutputStream;
import java.sql.ResultSet;

import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.ReportEngine;

/**
 * DBF export entry points. Both methods return null, so callers must handle a missing stream.
 */
@SuppressWarnings("unchecked")
public class DbfDrawer {

	/**
	 * DBF export; no document is produced.
	 * 
	 * @return always <code>null</code>.
	 * @throws UTLSystemException
	 *             when something goes wrong.
	 */
	public static OutputStream draw(ReportEngine rEngine) throws UTLSystemException {
		return null;
	}

	/**
	 * DBF report data stream; no data is produced.
	 * 
	 * @return always <code>null</code>.
	 */
	private static OutputStream drawData(ReportEngine rEngine, ResultSet rs,
			ResultSet aggregates, ResultSet aggrFiltered)
			throws Exception {
		new StringBuffer();
		return null;
	}

}
