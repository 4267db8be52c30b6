/*
 * Checks CloudScapeDictionary against an in-memory Derby database, with one database per test
 * method named after that method, so tests never see each other's tables. Each test runs the
 * dictionary's generated statements and reads the results back, either through JDBC metadata or
 * through the dictionary's own getObject. The results are then compared with the expected column
 * definitions, key and index layout, and values.
 */
package com.daldalix.tools.importexport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldalix.daffodildb.utils.DBDate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/**
 * CloudScapeDictionary's statements run on an in-memory Derby, which stands for Cloudscape.
 */
class CloudScapeDictionaryTest {

  private Connection connection;
  private CloudScapeDictionary dictionary;

  @BeforeEach
  void open(TestInfo info) throws SQLException {
    connection = DriverManager.getConnection("jdbc:derby:memory:"
        + info.getTestMethod().get().getName() + ";create=true");
    dictionary = new CloudScapeDictionary(connection.getMetaData());
  }

  private void run(String sql) throws SQLException {
    connection.createStatement().execute(sql);
  }

  @Test
  void createsTableWithoutSchemaOrQuotesAndCutsSizes() throws Exception {
    // Schema "S" and lower-case names go in, yet the table is found in Derby's default APP schema
    // under upper-case names. This shows the statement leaves out the schema and quotes. The
    // assertion also shows the size cuts: nchar 300 becomes CHAR(254), nvarchar 40000 becomes
    // VARCHAR(32672), and VARCHAR 100 stays as it is.
    run(dictionary.getSqlQueryForCreateTable(new String[][] {
        {"code", "-15", "nchar", "300", "NO"},
        {"name", "-9", "nvarchar", "40000", "YES"},
        {"note", "12", "VARCHAR", "100", "YES"}}, "t", "S"));

    List columns = new ArrayList();
    ResultSet rs = connection.getMetaData().getColumns(null, "APP", "T", null);
    while (rs.next()) {
      columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + "("
          + rs.getString("COLUMN_SIZE") + ") " + rs.getString("IS_NULLABLE"));
    }
    assertEquals(Arrays.asList("CODE CHAR(254) NO", "NAME VARCHAR(32672) YES",
        "NOTE VARCHAR(100) YES"), columns);
  }

  @Test
  void addsPrimaryKeyAndIndexes() throws Exception {
    // The helper is shared with GenericDictionaryTest, and the "S" passed here still yields a
    // table that the helper finds without a schema filter.
    assertEquals(Arrays.asList("PK_T:A2", "PK_T:B1", "IX:A", "IX:C", "IY:B"),
        GenericDictionaryTest.addKeyAndIndexes(connection, dictionary, "S"));
  }

  @Test
  void copiesDateClobBlobAndNullRows() throws Exception {
    // A separate source database supplies real Clob and Blob objects from a result set, so
    // setObject receives driver LOB values rather than plain strings or arrays.
    Connection source = DriverManager.getConnection("jdbc:derby:memory:lobSource;create=true");
    source.createStatement().execute("create table SRC (NOTE clob, DATA blob)");
    source.createStatement().execute(
        "insert into SRC values ('twenty characters ok', cast(X'01020304050607' as blob))");
    ResultSet sourceRows = source.createStatement().executeQuery("select * from SRC");
    // The cursor stays on the first row. The source is closed only after the inserts, because the
    // LOB values come from its open result set.
    sourceRows.next();

    run(dictionary.getSqlQueryForCreateTable(new String[][] {
        {"DAY", "91", "DATE", "10", "YES"},
        {"NOTE", "2005", "CLOB", "100", "YES"},
        {"DATA", "2004", "BLOB", "100", "YES"}}, "T", null));
    PreparedStatement ps = connection.prepareStatement(
        dictionary.getPreparedStatement("T", 3, null, null));
    // The second row is all nulls, which checks null binding for the DATE, CLOB and BLOB types.
    Object[][] rows = {
        {new DBDate(java.sql.Date.valueOf("2026-12-17").getTime()), sourceRows.getObject(1),
            sourceRows.getObject(2)},
        {null, null, null}};
    for (int i = 0; i < rows.length; i++) {
      dictionary.setObject(ps, rows[i][0], Types.DATE, "DATE", 1);
      dictionary.setObject(ps, rows[i][1], Types.CLOB, "CLOB", 2);
      dictionary.setObject(ps, rows[i][2], Types.BLOB, "BLOB", 3);
      ps.executeUpdate();
    }
    source.close();
    // A string given for a DATE column makes setObject throw SQLException.
    assertThrows(SQLException.class,
        () -> dictionary.setObject(ps, "not a date", Types.DATE, "DATE", 1));

    // Derby sorts nulls last in ascending order, so the dated row is read first and the null row
    // second.
    ResultSet rs = connection.createStatement().executeQuery(
        dictionary.getQueryResult("T", null, null, false) + " order by DAY");
    ResultSetMetaData meta = rs.getMetaData();
    List read = new ArrayList();
    while (rs.next()) {
      for (int i = 1; i <= 3; i++) {
        // Type code and name come from the read result's own metadata. The assertions show DATE
        // read back as an equal java.sql.Date, CLOB as a String and BLOB as a byte array.
        read.add(dictionary.getObject(rs, meta.getColumnType(i), meta.getColumnTypeName(i), i));
      }
    }
    assertEquals(java.sql.Date.valueOf("2026-12-17"), read.get(0));
    assertEquals("twenty characters ok", read.get(1));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, (byte[]) read.get(2));
    assertEquals(Arrays.asList(null, null, null), read.subList(3, 6));
  }

  @Test
  void readsZeroAsNotNullable() {
    // "0" means not nullable here, the reverse of GenericDictionary's reading in its test.
    assertFalse(dictionary.isNullable("0"));
    assertTrue(dictionary.isNullable("1"));
  }

  @Test
  void sizeWithNoRecordedMaximumGivesNull() {
    // A type name with no recorded maximum size gives a null size.
    assertNull(dictionary.getCorrespondingColumnSize("XML", "5"));
  }
}
