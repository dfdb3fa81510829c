/*
 * Keeps one report-engine wrapper per report in the HTTP session and forwards each report call to
 * one of two paged report engines: one from the data package and one from the db package.
 * getInstance looks the wrapper up under a key built from the report id. It creates the wrapper on
 * first use and refreshes it on every later call through getInnerInstance. getInnerInstance picks
 * the engine kind once, trying the data engine first and falling back to the db engine. It then
 * fetches a fresh engine and GenericSession on each call. Every other public method switches on
 * the stored kind and delegates, so getInstance must run before any of them.
 */
package ro.dalviro.utils.reportengine.generic;

import java.io.Serializable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ro.dalviro.svapnt.common.session.GenericSession;
import ro.dalviro.svapnt.common.session.GenericSessionImpl;
import ro.dalviro.utils.exceptions.REDescriptorException;
import ro.dalviro.utils.exceptions.UTLSystemException;
import ro.dalviro.utils.reportengine.data.PagedReportEngine;
import ro.dalviro.utils.reportengine.db.ReportEngine;

/*
 * Delegates report operations to either a data-based or a db-based paged report engine,
 * chosen when the operator is first instantiated for a report.
 */
public class ReportEngineOperator implements Serializable {
    /**
     * Changing this value makes wrappers serialized under the old value fail to deserialize with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 12345678904L;
    /**
     * Non-null only while type is 0, after a successful getInnerInstance; set to null whenever the
     * db engine is chosen.
     */
    private PagedReportEngine dataPagedReportEngine;
    /**
     * Fully qualified because the simple name PagedReportEngine is already imported from the data
     * package; non-null only while type is 1.
     */
    private ro.dalviro.utils.reportengine.db.PagedReportEngine dbPagedReportEngine;
    /**
     * Transient, so it is not serialized with the wrapper and is null after deserialization until
     * getInnerInstance runs again; drawReport is the only method that reads it.
     */
    private transient GenericSession genericSession;

    /**
     * -1 means no engine chosen yet, 0 the data engine, 1 the db engine. Only the -1 branch of
     * getInnerInstance assigns it, so once 0 or 1 it stays fixed for this wrapper.
     */
    private int type = -1;

    /**
     * Returns the session-scoped wrapper for reportName and refreshes its engine and
     * GenericSession on every call, not only the first. Failures from getInnerInstance propagate
     * as UTLSystemException.
     */
    public static ReportEngineOperator getInstance(HttpServletRequest request, String reportName) throws UTLSystemException {
        // getSession(true) creates a session when none exists, so session is never null here.
        HttpSession session = request.getSession(true);
        String reportId = ReportEngine.getReportId(reportName);
        // The key depends only on the report id, so all report names mapping to the same id share
        // one wrapper; e.g. an id of "42" gives "pagedreportOperator_42".
        String sessionKey = "pagedreportOperator_" + reportId;
        // A different object stored under this key would make the cast throw ClassCastException.
        ReportEngineOperator pagedreportOperator = (ReportEngineOperator) session.getAttribute(sessionKey);
        // When a wrapper already exists, the else branch reruns getInnerInstance on it, keeping
        // the engine kind chosen earlier but refetching the engine and session.
        if (pagedreportOperator == null) {
            // first time
            pagedreportOperator = new ReportEngineOperator();
            // Runs before setAttribute, so if neither engine can be created the exception leaves
            // the session without an entry and the next call starts from type -1 again.
            getInnerInstance(pagedreportOperator, request, reportName);
            session.setAttribute(sessionKey, pagedreportOperator);
        } else getInnerInstance(pagedreportOperator, request, reportName);

        return pagedreportOperator;
    }

    /**
     * Refreshes genericSession and the engine field matching type, choosing the type when it is
     * still -1. It mutates the passed wrapper in place.
     */
    private static void getInnerInstance(ReportEngineOperator pagedreportOperator, HttpServletRequest request, String reportName)
            throws UTLSystemException {
        try {
            // The result is stored on the wrapper and later handed to the engine by drawReport.
            pagedreportOperator.genericSession = (GenericSession) GenericSessionImpl.getInstance(GenericSession.class);

            // Thrown inside the try, so the catch below rewraps it; the caller still sees this
            // same message.
            if (pagedreportOperator.genericSession == null) throw new UTLSystemException("RE: GenericSession not bound!!!");

        } catch (Exception ex) {
            // Any failure obtaining the GenericSession becomes a UTLSystemException carrying only
            // the original message, not the original exception.
            throw new UTLSystemException(ex.getMessage());
        }
        // The engine lookup comes after the session lookup, so a missing GenericSession stops the
        // call before any engine field or type is touched.
        switch (pagedreportOperator.type) {
            case -1:
                // not yet known: try the data engine first, fall back to the db engine
                try {
                    // Only an REDescriptorException from this call triggers the db fallback; any
                    // other runtime exception leaves type at -1 and propagates.
                    pagedreportOperator.dataPagedReportEngine = PagedReportEngine.getInstance(request, reportName);
                    // Set only after the data engine was obtained, so a failed attempt never
                    // records type 0.
                    pagedreportOperator.type = 0;
                    // Clearing the other engine keeps exactly one engine field non-null for the
                    // chosen type.
                    pagedreportOperator.dbPagedReportEngine = null;
                } catch (REDescriptorException ex) {
                    try {
                        // Cleared explicitly so that only dbPagedReportEngine is set once type
                        // becomes 1.
                        pagedreportOperator.dataPagedReportEngine = null;
                        pagedreportOperator.dbPagedReportEngine = ro.dalviro.utils.reportengine.db.PagedReportEngine.getInstance(request,
                                reportName);
                        // Reached only if the db engine was created, so type 1 always comes with a
                        // non-null dbPagedReportEngine at that moment.
                        pagedreportOperator.type = 1;
                    } catch (REDescriptorException ex1) {
                        // When both engines fail, only the db engine's message is reported; the
                        // data engine's exception is dropped and type stays -1.
                        throw new UTLSystemException(ex1.getMessage());

                    }
                }
                break;
            // The kind is already fixed, so no fallback is tried; a failure here throws but leaves
            // type at 0.
            case 0:
                try {
                    pagedreportOperator.dataPagedReportEngine = PagedReportEngine.getInstance(request, reportName);
                } catch (REDescriptorException ex) {
                    throw new UTLSystemException(ex.getMessage());
                }
                // Cleared after the lookup, so it is cleared only on success; it is already null
                // for a wrapper that reached type 0.
                pagedreportOperator.dbPagedReportEngine = null;
                break;
            // Mirror of case 0 for the db engine. The data engine is cleared before the lookup, so
            // it is null even if the lookup fails.
            case 1:
                pagedreportOperator.dataPagedReportEngine = null;
                try {
                    pagedreportOperator.dbPagedReportEngine = ro.dalviro.utils.reportengine.db.PagedReportEngine.getInstance(request,
                            reportName);
                } catch (REDescriptorException ex) {
                    throw new UTLSystemException(ex.getMessage());
                }
                break;
            // Reached only if type holds something other than -1, 0 or 1, which none of the
            // assignments in this class produce.
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Returns whatever the chosen engine renders, passing it the GenericSession fetched by the
     * last getInstance call.
     */
    public String drawReport(HttpServletRequest request) throws UTLSystemException {
        switch (type) {
            case 0:
                return dataPagedReportEngine.drawReport(genericSession, request);
            case 1:
                return dbPagedReportEngine.drawReport(genericSession, request);
            // A wrapper built with new instead of getInstance still has type -1 and ends here.
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards to the chosen engine; a wrapper not yet set up through getInstance throws instead.
     */
    public void resetBindedVariables() throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetBindedVariables();
                break;
            case 1:
                dbPagedReportEngine.resetBindedVariables();
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Same dispatch as resetBindedVariables, forwarding to the engine's prefiltered reset.
     */
    public void resetPrefilteredBindedVariables() throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetPrefilteredBindedVariables();
                break;
            case 1:
                dbPagedReportEngine.resetPrefilteredBindedVariables();
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * excludedFields is a raw Vector handed to the engine unchanged; this class neither reads nor
     * checks its contents.
     */
    public void resetPrefilteredBindedVariablesWithExclude(Vector excludedFields) throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetPrefilteredBindedVariablesWithExclude(excludedFields);
                break;
            case 1:
                dbPagedReportEngine.resetPrefilteredBindedVariablesWithExclude(excludedFields);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * name and value go to the chosen engine unchanged, with no null check here.
     */
    public void bindVariable(String name, String value) throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.bindVariable(name, value);
                break;
            case 1:
                dbPagedReportEngine.bindVariable(name, value);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Unlike bindVariable, the bound value is an arbitrary Object, passed through untouched.
     */
    public void bindPrefilteredVariable(String fvName, Object obj) throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.bindPrefilteredVariable(fvName, obj);
                break;
            case 1:
                dbPagedReportEngine.bindPrefilteredVariable(fvName, obj);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Same dispatch pattern; only type decides which engine receives the call.
     */
    public void resetBindedVariableAggregates() throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetBindedVariableAggregates();
                break;
            case 1:
                dbPagedReportEngine.resetBindedVariableAggregates();
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards to the chosen engine's prefiltered aggregate reset.
     */
    public void resetPrefilteredBindedVariableAggregates() throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetPrefilteredBindedVariableAggregates();
                break;
            case 1:
                dbPagedReportEngine.resetPrefilteredBindedVariableAggregates();
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * excludedFields is forwarded as-is, as in resetPrefilteredBindedVariablesWithExclude.
     */
    public void resetPrefilteredBindedVariableAggregatesWithExclude(Vector excludedFields) throws UTLSystemException {
        switch (type) {
            case 0:
                dataPagedReportEngine.resetPrefilteredBindedVariableAggregatesWithExclude(excludedFields);
                break;
            case 1:
                dbPagedReportEngine.resetPrefilteredBindedVariableAggregatesWithExclude(excludedFields);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * The parameter named type shadows the field, so the switch must read this.type. The parameter
     * string is only passed on to the engine.
     */
    public void bindVariableAggregates(String rname, String type) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.bindVariableAggregates(rname, type);
                break;
            case 1:
                dbPagedReportEngine.bindVariableAggregates(rname, type);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Same shadowing as bindVariableAggregates: this.type selects the engine and the type argument
     * is forwarded.
     */
    public void bindPrefilteredVariableAggregates(String rname, String type) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.bindPrefilteredVariableAggregates(rname, type);
                break;
            case 1:
                dbPagedReportEngine.bindPrefilteredVariableAggregates(rname, type);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * The getters and setters for the number formats all delegate to the chosen engine. The format
     * values are therefore held by the engine, not by this wrapper.
     */
    public String getNumberTypeQuantityFormat() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getNumberTypeQuantityFormat();
            case 1:
                return dbPagedReportEngine.getNumberTypeQuantityFormat();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards the format string unchanged to the chosen engine.
     */
    public void setNumberTypeQuantityFormat(String numberTypeQuantityFormat) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setNumberTypeQuantityFormat(numberTypeQuantityFormat);
                break;
            case 1:
                dbPagedReportEngine.setNumberTypeQuantityFormat(numberTypeQuantityFormat);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    public String getNumberTypeValueFormat() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getNumberTypeValueFormat();
            case 1:
                return dbPagedReportEngine.getNumberTypeValueFormat();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards the value format string unchanged to the chosen engine.
     */
    public void setNumberTypeValueFormat(String numberTypeValueFormat) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setNumberTypeValueFormat(numberTypeValueFormat);
                break;
            case 1:
                dbPagedReportEngine.setNumberTypeValueFormat(numberTypeValueFormat);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    public String getNumberTypePriceFormat() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getNumberTypePriceFormat();
            case 1:
                return dbPagedReportEngine.getNumberTypePriceFormat();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards the price format string unchanged to the chosen engine.
     */
    public void setNumberTypePriceFormat(String numberTypePriceFormat) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setNumberTypePriceFormat(numberTypePriceFormat);
                break;
            case 1:
                dbPagedReportEngine.setNumberTypePriceFormat(numberTypePriceFormat);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    public String getNumberTypeExchangeRateFormat() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getNumberTypeExchangeRateFormat();
            case 1:
                return dbPagedReportEngine.getNumberTypeExchangeRateFormat();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards the exchange-rate format string unchanged to the chosen engine.
     */
    public void setNumberTypeExchangeRateFormat(String numberTypeExchangeRateFormat) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setNumberTypeExchangeRateFormat(numberTypeExchangeRateFormat);
                break;
            case 1:
                dbPagedReportEngine.setNumberTypeExchangeRateFormat(numberTypeExchangeRateFormat);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Returns the engine's own report id, which getInstance does not compare with the id used for
     * the session key.
     */
    public String getReportId() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getReportId();
            case 1:
                return dbPagedReportEngine.getReportId();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    public String getTableTitle() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getTableTitle();
            case 1:
                return dbPagedReportEngine.getTableTitle();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Returns whatever the chosen engine reports; this class does no rights checking itself.
     */
    public String getRequiredRight() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getRequiredRight();
            case 1:
                return dbPagedReportEngine.getRequiredRight();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    public String getWhereMarker() throws UTLSystemException {
        switch (this.type) {
            case 0:
                return dataPagedReportEngine.getWhereMarker();
            case 1:
                return dbPagedReportEngine.getWhereMarker();
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * Forwards the marker unchanged to the chosen engine.
     */
    public void setWhereMarker(String whereMarker) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setWhereMarker(whereMarker);
                break;
            case 1:
                dbPagedReportEngine.setWhereMarker(whereMarker);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

    /**
     * The id is forwarded as a primitive long, so no null case arises here.
     */
    public void setLastSelectedId(long id) throws UTLSystemException {
        switch (this.type) {
            case 0:
                dataPagedReportEngine.setLastSelectedId(id);
                break;
            case 1:
                dbPagedReportEngine.setLastSelectedId(id);
                break;
            default:
                throw new UTLSystemException("Unknown report type. Please instantiate first (through ReportEngineOperator.getInstance)");
        }
    }

}
