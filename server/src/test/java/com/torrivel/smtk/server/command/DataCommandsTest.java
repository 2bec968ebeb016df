/*
 * Builds an HSQLDB file database under the test Torrivel directory's WEB-INF/db, then starts one
 * server for the whole class. The tests send CONN_LIST, TBL_LIST, COL_INFO, SQL_RUN and SQL_VAR
 * requests and compare the reply's datasets as text. The database is written and closed with
 * SHUTDOWN before server.start(), so its files are complete on disk before the server's JVM
 * exists. The rows helper prints dataset 1 as one bracketed value list per row; that dataset holds
 * each command's results, and COL_INFO adds its index list as dataset 2.
 */
package com.torrivel.smtk.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivel.smtk.server.GdtpClient;
import com.torrivel.smtk.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data-source commands through the running server, on the test torrivel.xml's database. */
public class DataCommandsTest {
    static TestServer server = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        // Deletes the previous run's database files, children before parents (reverse path order),
        // so the CREATE statements below never meet existing objects.
        File db = new File(TestServer.TORRIVEL, "WEB-INF/db");
        if (db.exists())
            Files.walk(db.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        try (Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + db + "/test", "SA", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE ITEMS (ID INTEGER PRIMARY KEY, CODE VARCHAR(10), NAME VARCHAR(40) NOT NULL, PRICE DECIMAL(8,2))");
            stmt.execute("CREATE UNIQUE INDEX ITEMS_CODE ON ITEMS (CODE)");
            stmt.execute("CREATE INDEX ITEMS_NAME ON ITEMS (NAME)");
            stmt.execute("CREATE VIEW CHEAP_ITEMS AS SELECT ID, NAME FROM ITEMS WHERE PRICE < 10");
            stmt.execute("INSERT INTO ITEMS VALUES (1, 'A1', 'Pen', 2.50)");
            stmt.execute("INSERT INTO ITEMS VALUES (2, 'B2', 'Lamp', 40.00)");
            // The second schema is reached by the tests as the data source TorrivelDB$sales.
            stmt.execute("CREATE SCHEMA SALES");
            stmt.execute("CREATE TABLE SALES.ORDERS (ID INTEGER PRIMARY KEY, QTY NUMERIC(5,1), RATE DECIMAL(5,1))");
            stmt.execute("SHUTDOWN");
        }
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static GdtpClient.Reply send(Object... nameValues) throws Exception {
        return new GdtpClient(TestServer.PORT).send(nameValues);
    }

    static String rows(GdtpClient.Reply reply, int dataset) {
        StringBuilder sb = new StringBuilder();
        // Each row's values are printed in the map's iteration order, for example "[1, Pen];", so
        // the expected strings depend on the column order GdtpClient keeps.
        for (Map<String, String> row : reply.datasets.get(dataset)) sb.append(row.values()).append(';');
        return sb.toString();
    }

    @Test
    public void connListListsDataSources() throws Exception {
        GdtpClient.Reply reply = send("CMD", "CONN_LIST");
        assertEquals("S", reply.get("RESULT"));
        // Two data sources, each with an empty second column.
        assertEquals("[TorrivelDB, ];[TorrivelDB$sales, ];", rows(reply, 1));
    }

    @Test
    public void tblListListsTablesAndViewsOfTheDataSourceSchema() throws Exception {
        assertEquals("[ITEMS, TABLE];[CHEAP_ITEMS, VIEW];", rows(send("CMD", "TBL_LIST", "DATASOURCE", "TorrivelDB"), 1));
        assertEquals("[ORDERS, TABLE];", rows(send("CMD", "TBL_LIST", "DATASOURCE", "TorrivelDB$sales"), 1));
    }

    @Test
    public void colInfoDescribesColumnsAndIndexes() throws Exception {
        GdtpClient.Reply reply = send("CMD", "COL_INFO", "DATASOURCE", "TorrivelDB", "TBLNAME", "ITEMS");
        assertEquals("S", reply.get("RESULT"));
        // NAME, declared NOT NULL, is the only row ending in NO, and both VARCHAR rows have an
        // empty fourth field.
        assertEquals("[ID, INTEGER, 32, 0, YES];[CODE, VARCHAR, 10, , YES];[NAME, VARCHAR, 40, , NO];[PRICE, DECIMAL, 8, 2, YES];",
                rows(reply, 1));
        String indexes = rows(reply, 2);
        assertTrue(indexes.contains("[ITEMS_CODE, UK, CODE, 1];"), indexes);
        assertTrue(indexes.contains("[ITEMS_NAME, NK, NAME, 1];"), indexes);
        // HSQLDB names the primary-key index itself as SYS_PK_ plus a number, so the test matches
        // it by pattern.
        assertTrue(indexes.matches(".*\\[SYS_PK_\\d+, PK, ID, 1\\];.*"), indexes);
        // a view has no index list
        assertEquals(2, send("CMD", "COL_INFO", "DATASOURCE", "TorrivelDB", "TBLNAME", "CHEAP_ITEMS").datasets.size());
    }

    @Test
    public void sqlRunSelectsAndRollsBackChanges() throws Exception {
        assertEquals("[1, Pen];[2, Lamp];",
                rows(send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB", "SQL", "select id, name from items order by id"), 1));
        assertEquals("[Pen];", rows(send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB", "SQL", "select name from items where name = 'Pen'"), 1));
        // The update reports 2 rows changed. The count that follows still finds 0 rows with price
        // 1, so the change was not kept.
        GdtpClient.Reply reply = send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB", "SQL", "update items set price = 1");
        assertEquals("S", reply.get("RESULT"));
        assertEquals("[2 Rows changed.];", rows(reply, 1));
        assertEquals("[0];", rows(send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB", "SQL",
                "select count(*) from items where price = 1"), 1));
    }

    @Test
    public void sqlVarDescribesBindVariables() throws Exception {
        GdtpClient.Reply reply = send("CMD", "SQL_VAR", "DATASOURCE", "TorrivelDB", "SQL",
                "insert into items (id, code, name) values (:id, :code, :name)");
        assertEquals("S", reply.get("RESULT"));
        // Each bind variable is paired with the column it is assigned to and takes that column's
        // name and size.
        assertEquals("[ID, ID, 2, 32, 0];[CODE, CODE, 1, 10, 0];[NAME, NAME, 1, 40, 0];", rows(reply, 1));
        assertEquals("[CODE, CODE, 1, 10, 0];",
                rows(send("CMD", "SQL_VAR", "DATASOURCE", "TorrivelDB", "SQL", "delete from items where code = :code"), 1));
        // A variable that is only compared, as in id > :id, gets an empty column name and the same
        // fields as the IN-list variable below.
        assertEquals("[ID, , 1, 255, 0];",
                rows(send("CMD", "SQL_VAR", "DATASOURCE", "TorrivelDB", "SQL", "delete from items where id > :id"), 1));
        // a SELECT lists its columns, then its bind variables; a colon in a literal starts none
        assertEquals("[NAME, NAME, 1, 40, 0];[ID, , 1, 255, 0];", rows(send("CMD", "SQL_VAR", "DATASOURCE", "TorrivelDB", "SQL",
                "select name from items where code = '10:30'or id in (:id)"), 1));
        // one decimal place is a fraction too
        assertEquals("[QTY, QTY, 4, 5, 1];[RATE, RATE, 4, 5, 1];", rows(send("CMD", "SQL_VAR", "DATASOURCE", "TorrivelDB$sales",
                "SQL", "update orders set qty = :qty, rate = :rate"), 1));
    }

    @Test
    public void badRequestsAnswerFailure() throws Exception {
        // A missing SQL and a missing DATASOURCE each have their own fixed message. An unknown
        // schema suffix is named in the message.
        GdtpClient.Reply reply = send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB");
        assertEquals("F", reply.get("RESULT"));
        assertEquals("Request query is empty.", reply.get("MSG"));
        reply = send("CMD", "SQL_RUN", "SQL", "select 1 from items");
        assertEquals("F", reply.get("RESULT"));
        assertEquals("DataSource Name Not Found.", reply.get("MSG"));
        reply = send("CMD", "TBL_LIST", "DATASOURCE", "TorrivelDB$nope");
        assertEquals("F", reply.get("RESULT"));
        assertTrue(reply.get("MSG").contains("TorrivelDB$nope"));
        reply = send("CMD", "SQL_RUN", "DATASOURCE", "TorrivelDB", "SQL", "select nothing from nowhere");
        assertEquals("F", reply.get("RESULT"));
        // HSQLDB upper-cases unquoted names, so its error text passed through in MSG says NOWHERE.
        assertTrue(reply.get("MSG").contains("NOWHERE"), reply.get("MSG"));
    }
}
