/*
 * Checks GenericDictionary on an in-memory HSQLDB in Oracle syntax mode, connected as SA, with one
 * database per test method that is shut down afterwards. Generated schema, table, key, index,
 * insert and select statements are executed and checked through JDBC metadata or read-back values.
 * addKeyAndIndexes is shared with the Derby test: it builds a three-column table, runs the
 * dictionary's key and index statements, and returns "name:column" strings for comparison.
 */
package com.daldalix.tools.importexport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldalix.database.general.QualifiedIdentifier;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/**
 * GenericDictionary's statements run on an in-memory HSQLDB in its Oracle syntax mode.
 */
class GenericDictionaryTest {

  private Connection connection;
  private GenericDictionary dictionary;

  @BeforeEach
  void open(TestInfo info) throws SQLException {
    connection = DriverManager.getConnection("jdbc:hsqldb:mem:"
        + info.getTestMethod().get().getName() + ";sql.syntax_ora=true", "SA", "");
    dictionary = new GenericDictionary(connection.getMetaData());
  }

  @AfterEach
  void close() throws SQLException {
    // Shutdown closes the in-memory database and discards its contents.
    connection.createStatement().execute("shutdown");
  }

  private void run(String sql) throws SQLException {
    connection.createStatement().execute(sql);
  }

  @Test
  void createsSchemaAndTableWithMappedColumns() throws Exception {
    // The schema must exist before the table is created in it, so this statement runs first.
    run(dictionary.getSchemaQuery(new QualifiedIdentifier(null, "S", "T"),
        connection.getMetaData().getUserName()));
    // The assertion below records the mapping: text 2000 becomes VARCHAR(2000), ntext becomes
    // CLOB, DATE becomes TIMESTAMP, and DECIMAL 15 becomes DECIMAL(28,10). A size beyond the int
    // range (3000000000 > 2147483647) becomes CLOB, and a column named ROWID comes back as
    // rowIdentity.
    run(dictionary.getSqlQueryForCreateTable(new String[][] {
        {"SHORT", "-1", "text", "2000", "YES"},
        {"LONG", "-1", "ntext", "4096", "YES"},
        {"DAY", "91", "DATE", "10", "YES"},
        {"AMOUNT", "3", "DECIMAL", "15", "YES"},
        {"HUGE", "12", "VARCHAR", "3000000000", "YES"},
        {"ROWID", "4", "INTEGER", "10", "NO"}}, "T", "S"));

    List columns = new ArrayList();
    ResultSet rs = connection.getMetaData().getColumns(null, "S", "T", null);
    while (rs.next()) {
      columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + "("
          + rs.getString("COLUMN_SIZE") + "," + rs.getString("DECIMAL_DIGITS") + ") "
          + rs.getString("IS_NULLABLE"));
    }
    // rowIdentity keeps its mixed case, which shows the generated column names are quoted.
    assertEquals(Arrays.asList("SHORT VARCHAR(2000,null) YES", "LONG CLOB(4096,null) YES",
        "DAY TIMESTAMP(26,null) YES", "AMOUNT DECIMAL(28,10) YES", "HUGE CLOB(1073741824,null) YES",
        "rowIdentity INTEGER(32,0) NO"), columns);
  }

  @Test
  void addsPrimaryKeyAndIndexes() throws Exception {
    assertEquals(Arrays.asList("PK_T:A2", "PK_T:B1", "IX:A", "IX:C", "IY:B"),
        addKeyAndIndexes(connection, dictionary, null));
  }

  /**
   * Runs the dictionary's primary key and index statements on a new table "T" and reads back the
   * key's and the indexes' columns.
   */
  static List addKeyAndIndexes(Connection connection, GenericDictionary dictionary,
                               String schema) throws SQLException {
    // Names are quoted so both databases keep exactly T, A, B and C.
    connection.createStatement().execute(
        "create table \"T\" (\"A\" int not null, \"B\" int not null, \"C\" int)");
    // Given as B then A, the expected KEY_SEQ values B1 and A2 show that list order becomes key
    // order. JDBC lists key rows by column name, so A comes first in the result.
    ArrayList key = new ArrayList(Arrays.asList("B", "A"));
    ArrayList indexInfo = new ArrayList();
    // A header row comes first, the same shape CopyTable builds, followed by IX over A and C and
    // IY over B.
    indexInfo.add(new String[] {"INDEX_NAME", "COLUMN_NAME"});
    indexInfo.add(new String[] {"IX", "A"});
    indexInfo.add(new String[] {"IX", "C"});
    indexInfo.add(new String[] {"IY", "B"});
    connection.createStatement().execute(dictionary.getAlterQueryForPrimaryKey("T", schema, "SA",
        new Object[] {key, "PK_T"}));
    String[] queries = dictionary.getIndexQueriesForTable(indexInfo, "T", schema, "SA");
    for (int i = 0; i < queries.length; i++) {
      connection.createStatement().execute(queries[i]);
    }

    List found = new ArrayList();
    // The null schema matches T wherever it was created, which lets the Derby test pass "S" and
    // still find the table.
    ResultSet rs = connection.getMetaData().getPrimaryKeys(null, null, "T");
    while (rs.next()) {
      found.add(rs.getString("PK_NAME") + ":" + rs.getString("COLUMN_NAME") + rs.getShort("KEY_SEQ"));
    }
    rs = connection.getMetaData().getIndexInfo(null, null, "T", false, false);
    while (rs.next()) {
      if (rs.getString("INDEX_NAME").startsWith("I")) {
        found.add(rs.getString("INDEX_NAME") + ":" + rs.getString("COLUMN_NAME"));
      }
    }
    return found;
  }

  @Test
  void copiesRowsWithBitAsNumberAndNull() throws Exception {
    // The BOOLEAN column is read back as type BIT holding 1 or 0, so the generated type and the
    // bound Boolean both end up numeric.
    run(dictionary.getSqlQueryForCreateTable(new String[][] {
        {"FLAG", "16", "BOOLEAN", "1", "YES"},
        {"NOTE", "12", "VARCHAR", "20", "YES"}}, "T", null));
    PreparedStatement ps = connection.prepareStatement(
        dictionary.getPreparedStatement("T", 2, null, null));
    // The second row's null VARCHAR checks null binding and read-back as null.
    Object[][] rows = {{Boolean.TRUE, "one"}, {Boolean.FALSE, null}};
    for (int i = 0; i < rows.length; i++) {
      dictionary.setObject(ps, rows[i][0], Types.BOOLEAN, "BOOLEAN", 1);
      dictionary.setObject(ps, rows[i][1], Types.VARCHAR, "VARCHAR", 2);
      ps.executeUpdate();
    }
    // A string given for a BOOLEAN column makes setObject throw SQLException.
    assertThrows(SQLException.class,
        () -> dictionary.setObject(ps, "one", Types.BOOLEAN, "BOOLEAN", 1));

    ResultSet rs = connection.createStatement().executeQuery(
        dictionary.getQueryResult("T", null, null, false) + " order by \"FLAG\" desc");
    List read = new ArrayList();
    while (rs.next()) {
      read.add(rs.getMetaData().getColumnTypeName(1) + " " + rs.getInt(1) + " "
          + dictionary.getObject(rs, Types.VARCHAR, "VARCHAR", 2));
    }
    assertEquals(Arrays.asList("BIT 1 one", "BIT 0 null"), read);
  }

  @Test
  void readsOneAsNotNullable() {
    // Here "1" means not nullable, the reverse of CloudScapeDictionary.
    assertFalse(dictionary.isNullable("1"));
    assertTrue(dictionary.isNullable("0"));
  }

  @Test
  void tableWithNoColumnsGivesNoStatement() throws Exception {
    // With no columns, no create statement is returned, and CopyTable's run skips a null
    // statement.
    assertNull(dictionary.getSqlQueryForCreateTable(new String[0][], "T", "S"));
  }

  @Test
  void decimalOfSizeTenBecomesInt() {
    // A DECIMAL of size 10 maps to int rather than a DECIMAL definition.
    assertEquals("int", dictionary.getDataTypeDefinition("DECIMAL", "10"));
  }

  @Test
  void leavesOutEmptyOrNullSchema() {
    // Both an empty schema and the text "null" count as no schema, and a real schema is quoted
    // before the table, as in "S"."T".
    assertEquals("\"T\"", dictionary.getQueryPart("T", ""));
    assertEquals("\"T\"", dictionary.getQueryPart("T", "null"));
    assertEquals("\"S\".\"T\"", dictionary.getQueryPart("T", "S"));
  }
}
