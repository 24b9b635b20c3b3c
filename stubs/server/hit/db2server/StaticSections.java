// Stand-in for a DB2 server, used by the tests only (see Db2StandInServer): the sections of a
// static SQL package, which run the statement text bound into them without a PRPSQLSTT.
package hit.db2server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

final class StaticSections {
    private StaticSections() {
    }

    /**
     * Before a command on a section that was never prepared: if the package bound a statement
     * there (not the dynamic packages' "DECLARE CURn CURSOR FOR Cn", nor their helper statements
     * with :H host variables), Derby prepares that bound text as the section's statement, its
     * character columns in the client's CCSID.
     */
    static void prepareBound(Connection db, Map<String, Session.Section> sections, String key, String bound,
            ClientOptions options) {
        if (sections.containsKey(key) || bound == null || bound.startsWith("DECLARE ") || bound.contains(":H")) return;
        Session.Section sec = new Session.Section();
        try {
            sec.ps = db.prepareStatement(bound);
            sec.cols = SqlData.columns(sec.ps.getMetaData());
            options.toDataCcsid(sec.cols);
        } catch (SQLException e) {
            sec.error = e;
            sec.cols = new SqlData.Col[0];
        }
        sections.put(key, sec);
    }
}
