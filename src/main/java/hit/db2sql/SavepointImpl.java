/*
 * Represents a savepoint that is either named by the caller or, when the name is null, given a
 * generated id from a class-wide counter and a name made from namePrefix and that id. savepointId
 * 0 marks a named savepoint, and getSavepointId and getSavepointName each throw for the other
 * kind. The valid flag is set and read only through package-level methods.
 */
package hit.db2sql;

import java.sql.SQLException;
import java.sql.Savepoint;

public class SavepointImpl implements Savepoint {

    private String name = null;
    private int    savepointId = 0;
    private static int counter = 1;
    private boolean valid = true;
    private static String namePrefix = "savepoint_";

    SavepointImpl(String name) throws SQLException {
        if (name == null)
        {
            // Synchronized on the class so concurrent constructors get distinct ids. counter
            // starts at 1, so the first generated id is 1 and 0 stays free as the named marker.
            synchronized (SavepointImpl.class) { savepointId = counter++; }
            // Example: id 3 gives the name "savepoint_3".
            name = namePrefix+savepointId;
        }
        // Names are trimmed, so a name made only of spaces becomes empty and is rejected.
        this.name = name.trim();
        if (this.name.length() == 0) {
            throw new SQLException("savepoint name cannot be blank");
        }
    }

    protected String getName() {
        return name;
    }

    public int getSavepointId() throws SQLException {
        if (savepointId == 0) {
            throw new SQLException("There is no generated ID savepoint!");
        }
        return savepointId;
    }

    public String getSavepointName() throws SQLException {
        if (savepointId != 0) {
            throw new SQLException("There is no un-named savepoint!");
        }
        return name;
    }

    boolean isValid() {
        return valid;
    }

    void setValid(boolean flag) {
            valid = flag;
    }
}
