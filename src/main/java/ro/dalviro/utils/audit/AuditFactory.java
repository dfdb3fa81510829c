/*
 * Creates instances of the concrete Audit subclass named by the audit.implementation configuration
 * property. The class is resolved once and kept in a static field, so a changed property is not
 * picked up after the first successful lookup. Both getImpl variants build each instance through
 * the no-argument constructor, and lookup or reflection failures surface as UTLSystemException.
 */
package ro.dalviro.utils.audit;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.UTLSystemException;

/**
 * Clasa <code>AuditFactory</code> este clasa care creeaza instata unei
 * clase de tip Audit
 *
 */
public class AuditFactory {

    protected static Class auditImplClass = null;

    static Class getImplClass() throws UTLSystemException {
        // Stays null until a lookup succeeds, so a call that failed leaves the next call to try
        // again.
        if (auditImplClass == null) {
            String implementationClassName = ConfigHolder.getConfigHolder().getProperty("audit.implementation");
            if (implementationClassName == null) {
                throw new UTLSystemException("No audit.implementation defined in your configuration file ");
            }
            try {
                auditImplClass = Class.forName(implementationClassName);
            } catch (ClassNotFoundException e) {
                throw new UTLSystemException("AuditFactory: No implementation found for "
                        + implementationClassName, e);
            }
        }
        return auditImplClass;
    }

    static Audit getImpl(String userFullName, String ipAddress, String sessionId)
            throws UTLSystemException {
        Class implementation = getImplClass();
        Audit audit = null;

        try {
            // newInstance needs an accessible no-argument constructor; user, IP and session id
            // reach the object through setters afterwards. A configured class that does not extend
            // Audit fails here with an unchecked ClassCastException.
            audit = (Audit) implementation.newInstance();
            audit.setIpAddress(ipAddress);
            audit.setUserFullName(userFullName);
            audit.setSessionId(sessionId);
        } catch (InstantiationException e1) {
            throw new UTLSystemException("AuditFactory: Audit constructor should have these parameters: String userFullName, String ipAddress, String sessionId ", e1);
        } catch (IllegalAccessException e2) {
            throw new UTLSystemException("AuditFactory: Audit constructor method is not accesible.", e2);
        }
        return audit;
    }

    static Audit getImpl()
            throws UTLSystemException {
        Class implementation = getImplClass();
        Audit audit = null;

        try {
            // The instance has no user, IP or session set; Audit.initInstance gives it registered
            // columns instead.
            audit = (Audit) implementation.newInstance();
        } catch (InstantiationException e1) {
            throw new UTLSystemException("AuditFactory: nu pot sa fac o instanta", e1);
        } catch (IllegalAccessException e2) {
            throw new UTLSystemException("AuditFactory: Audit constructor method is not accesible.", e2);
        }
        return audit;
    }
}
