/*
 * STAND-IN (stubs/): the session facade of the application that hosts the data report engine.
 * The real one belongs to that application and can't be had here; this interface holds only the
 * two methods the engine calls. See GenericSessionImpl for the implementation.
 */
package ro.dalviro.svapnt.common.session;

import java.util.List;
import java.util.Map;

public interface GenericSession {

	/**
	 * Runs the JPQL and returns one page of its results.
	 *
	 * @param pageIndex
	 *            zero-based page index
	 * @param pageSize
	 *            rows on a page
	 */
	List findAPage(String jpql, Map bindedVariables, Map bindedTypes, Map userFilteredBindedDateValues,
			Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables,
			String[] nullBindedTypes, int pageIndex, int pageSize) throws Exception;

	/**
	 * Runs the JPQL and returns all its results.
	 */
	List findAllPages(String jpql, Map bindedVariables, Map bindedTypes, Map userFilteredBindedDateValues,
			Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables,
			String[] nullBindedTypes) throws Exception;
}
