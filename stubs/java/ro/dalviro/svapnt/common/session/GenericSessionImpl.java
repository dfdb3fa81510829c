/*
 * STAND-IN (stubs/): the session facade of the application that hosts the data report engine
 * (a session bean there). It runs the engine's JPQL through the JPA provider on the persistence
 * unit that the host application supplies, named by the configuration key
 * "genericSession.persistenceUnit" in application.properties.
 */
package ro.dalviro.svapnt.common.session;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.TemporalType;

import ro.dalviro.utils.configuration.ConfigHolder;

public class GenericSessionImpl implements GenericSession {

	private static final Pattern PARAMETER = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");
	private static GenericSessionImpl instance;
	private final EntityManagerFactory entityManagerFactory;

	private GenericSessionImpl(EntityManagerFactory entityManagerFactory) {
		this.entityManagerFactory = entityManagerFactory;
	}

	/**
	 * @return the facade; the class asked for is always GenericSession here
	 */
	public static synchronized Object getInstance(Class businessInterface) {
		if (instance == null) {
			String unit = ConfigHolder.getConfigHolder().getProperty("genericSession.persistenceUnit");
			instance = new GenericSessionImpl(Persistence.createEntityManagerFactory(unit));
		}
		return instance;
	}

	public List findAPage(String jpql, Map bindedVariables, Map bindedTypes, Map userFilteredBindedDateValues,
			Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables,
			String[] nullBindedTypes, int pageIndex, int pageSize) throws Exception {
		return run(jpql, bindedVariables, userFilteredBindedDateValues, userFilteredBindedNumberValues,
				nullBindedVariables, pageIndex * pageSize, pageSize);
	}

	public List findAllPages(String jpql, Map bindedVariables, Map bindedTypes, Map userFilteredBindedDateValues,
			Map userFilteredBindedNumberValues, Map userFilteredBindedNumberTypes, String[] nullBindedVariables,
			String[] nullBindedTypes) throws Exception {
		return run(jpql, bindedVariables, userFilteredBindedDateValues, userFilteredBindedNumberValues,
				nullBindedVariables, 0, -1);
	}

	private List run(String jpql, Map bindedVariables, Map dateValues, Map numberValues, String[] nullVariables,
			int firstResult, int maxResults) {
		EntityManager em = entityManagerFactory.createEntityManager();
		try {
			Query query = em.createQuery(jpql);
			// the names used as parameters, leaving out quoted literals
			Set names = new HashSet();
			Matcher m = PARAMETER.matcher(jpql.replaceAll("'[^']*'", "''"));
			while (m.find())
				names.add(m.group(1));
			Set bound = new HashSet();
			Map[] maps = { bindedVariables, dateValues, numberValues };
			for (int i = 0; i < maps.length; i++) {
				if (maps[i] == null)
					continue;
				for (Iterator it = maps[i].entrySet().iterator(); it.hasNext();) {
					Map.Entry e = (Map.Entry) it.next();
					String name = (String) e.getKey();
					if (e.getValue() == null || !names.contains(name))
						continue;
					if (e.getValue() instanceof Date)
						query.setParameter(name, (Date) e.getValue(), TemporalType.TIMESTAMP);
					else
						query.setParameter(name, e.getValue());
					bound.add(name);
				}
			}
			for (int i = 0; nullVariables != null && i < nullVariables.length; i++) {
				if (names.contains(nullVariables[i]) && !bound.contains(nullVariables[i]))
					query.setParameter(nullVariables[i], null);
			}
			query.setFirstResult(firstResult);
			if (maxResults >= 0)
				query.setMaxResults(maxResults);
			return query.getResultList();
		} finally {
			em.close();
		}
	}
}
