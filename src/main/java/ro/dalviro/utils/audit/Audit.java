package ro.dalviro.utils.audit;

import java.io.Serializable;
import java.util.HashMap;

import javax.servlet.http.HttpSession;

import ro.dalviro.utils.configuration.ConfigHolder;
import ro.dalviro.utils.exceptions.UTLBusinessException;
import ro.dalviro.utils.exceptions.UTLSystemException;

/**
 * Clasa abstracta care defineste comportamentul clasei de audit
 * Clasa <code>Audit</code> defineste interfata care trebuie implementata de
 * orice clasa
 * de audit concreta care sa fie inregistrata de subsistemul de auditare.
 *
 */
public abstract class Audit
        implements Serializable {

    /**
     * Levels are ordered: a higher level records more events, because execute(int, ...) records an
     * event when currentLevel is greater than or equal to its level.
     */
    private static final long serialVersionUID = 12345678901L;
    public static final int MINIM = 0;
    public static final int MEDIU = 1;
    public static final int MAXIM = 2;
    private static int defaultLevel = MINIM;
    /**
     * Static, so it is shared by every Audit instance and session. Each initInstance call re-reads
     * audit.level and overwrites it for all of them. It is 0 (MINIM) until the first initInstance
     * call.
     */
    private static int currentLevel;
    protected String userFullName;
    protected String ipAddress;
    protected String sessionId;
    protected HashMap registeredColumns = null;

    /**
     * Metoda seteaza sessionId-ul sesiunii
     *
     * @param sessionId sesiunea pentru care tb facut auditul
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Metoda seteaza numele si prenumele utilizatorului
     *
     * @param userFullName numele si prenumele utilizatorului
     */
    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    /**
     * Metoda seteaza adresa IP
     *
     * @param ipAddress adresa IP a utilizatorului
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Metoda seteaza optional ce coloane se vor auditi ca si map avand ca
     * cheie numele coloanei, iar ca valoare valoarea corespunzatoare coloanei
     *
     * @param registeredColumns
     */
    public void setRegisteredColumns(HashMap registeredColumns) {
        this.registeredColumns = registeredColumns;
    }

    /**
     * Metoda inregistreaza optional o coloana care tb sa apara in audit
     *
     * @param column numele coloanei care se va inregistra
     * @param value valoarea coloanei
     */
    public void registeredColumn(String column, String value) {
        // The map is created on the first registered column.
        if (registeredColumns == null) {
            registeredColumns = new HashMap();
        }
        registeredColumns.put(column, value);
    }

    /**
     * This is a method with a void return type, not a constructor.
     */
    void Audit() {
    }

    /**
     * Metoda <code>initInstance</code> se apeleaza
     * cu scopul de a seta parametrii pentru o sesiune
     *
     * @param session o sesiune pentru care toate referintele de auditare tb facute ca o unitate
     * @param userFullName persoana care efectueaza auditul
     * @param ipAddress adresa IP a persoanei respective
     * @exception UTLSystemException daca sistemul are o eroare
     */
    public static void initInstance(javax.servlet.http.HttpSession session, String userFullName, String ipAddress) throws UTLSystemException, UTLBusinessException {
        // An empty audit.level comes back as null, not as the default. Parsing then fails and the
        // level falls back to MINIM, as it does for non-numeric text. Example: "audit.level=2"
        // gives MAXIM.
        String level = ConfigHolder.getConfigHolder().getProperty("audit.level", Integer.toString(defaultLevel));

        try {
            currentLevel = Integer.parseInt(level);
        } catch (Exception ignore) {
            currentLevel = defaultLevel;
        }
        Audit tempAudit = AuditFactory.getImpl(userFullName, ipAddress, session.getId());
        // The key "Audit" must match the one read in getInstance. Any earlier instance for this
        // session is replaced.
        session.setAttribute("Audit", tempAudit);
    }

    /**
     * Metoda <code>initInstance</code> se apeleaza
     * cu scopul de a seta parametrii pentru o sesiune
     *
     * @param session o sesiune pentru care toate referintele de auditare tb facute ca o unitate
     * @param hm hashMap cu coloanele care se vor auditi
     * @exception UTLSystemException daca sistemul are o eroare
     */
    public static void initInstance(javax.servlet.http.HttpSession session, HashMap hm) throws UTLSystemException {
        String level = ConfigHolder.getConfigHolder().getProperty("audit.level", Integer.toString(defaultLevel));

        try {
            currentLevel = Integer.parseInt(level);
        } catch (Exception ignore) {
            currentLevel = defaultLevel;
        }
        // This variant sets no user name, IP address or session id, so those fields stay null.
        Audit tempAudit = AuditFactory.getImpl();
        // The map is kept by reference, so later registeredColumn calls also add entries to the
        // caller's map.
        tempAudit.setRegisteredColumns(hm);
        session.setAttribute("Audit", tempAudit);
    }

    /**
     * Metoda <code>getInstance</code> se apeleaza
     * cu scopul de a seta obtine referintea spre instanta <code>Audit</code>
     * cu care se va lucra
     *
     * @param <code>session</code> la care va fi legat obiectul pentru care doresc referinta
     * @return Object de tipul clasei specializate pe care teoretic se pot apela orice metode
     * @exception UTLBusinessException daca sistemul are o eroare de validare sau de BusinessRules
     */
    public static Audit getInstance(javax.servlet.http.HttpSession session) throws UTLBusinessException {
        Audit tempAudit = (Audit) session.getAttribute("Audit");

        if (tempAudit != null) {
            return tempAudit;
        } else {
            // Reached when initInstance was never called for this session, or the attribute was
            // removed.
            throw new UTLBusinessException("audit.AuditInstanceNotFound", null);
        }
    }

    /**
     * Metoda <code>execute</code> se implementeaza obligatoriu
     * in orice clasa concreta de audit. Functia aceasta se apeleaza
     * cu scopul de a trece in audit diverse evenimente
     *
     * @param obiectInstanta obiect Java pe care s-a lucrat in perioada curenta
     * @param type tipul de operatie efectuata asupra obiectului transmis
     * @exception UTLSystemException daca sistemul are o eroare
     */
    public abstract void execute(String obiectInstanta, String type) throws UTLSystemException, UTLBusinessException;

    /**
     * Metoda <code>execute</code> trece evenimentul in audit doar daca
     * nivelul curent de audit este cel putin nivelul dat
     *
     * @param level nivelul de audit al evenimentului
     * @param obiectInstanta obiect Java pe care s-a lucrat in perioada curenta
     * @param type tipul de operatie efectuata asupra obiectului transmis
     * @exception UTLSystemException daca sistemul are o eroare
     */
    public void execute(int level, String obiectInstanta, String type) throws UTLSystemException, UTLBusinessException {
        // Example: with currentLevel MEDIU, MINIM and MEDIU events are recorded and MAXIM events
        // are skipped.
        if (currentLevel >= level) {
            execute(obiectInstanta, type);
        }
    }
}
