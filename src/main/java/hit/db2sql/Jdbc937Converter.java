/*
 * Loads its conversion tables from the resource jdbc937.bin when constructed; an IOException is
 * printed and logged, not thrown, so the tables may be missing.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;

public class Jdbc937Converter extends TableConverter {

    public Jdbc937Converter() {
        try {
            loadTable("jdbc937.bin");
        } catch (IOException e) {
            String errorMsg = "Failed to load conversion table, exception:" + e.getMessage();
            System.out.println(errorMsg);
            DriverManager.println(errorMsg);
        }
    }
}
