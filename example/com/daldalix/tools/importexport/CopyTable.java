/*
 * Copies one table between two JDBC databases: it reads the table's column, primary key and index
 * metadata from the source, asks the target's dictionary for statements that create the schema,
 * table, key and indexes, and then moves every source row through one prepared insert. The source
 * dictionary reads each value and the target dictionary binds it, both by the column positions
 * that getColumns returned. Every statement is printed before it runs.
 */
package com.daldalix.tools.importexport;

import com.daldalix.database.general.QualifiedIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Copies one table from a source database to a target through the dictionaries:
 * SOURCE-URL TARGET-URL TABLE [SCHEMA].
 */
public class CopyTable {

  public static void main(String[] args) throws Exception {
    Connection source = DriverManager.getConnection(args[0]);
    Connection target = DriverManager.getConnection(args[1]);
    String table = args[2];
    // A null schema leaves the metadata lookups below unfiltered by schema.
    String schema = args.length > 3 ? args[3] : null;
    GenericDictionary from = getDictionary(args[0], source);
    GenericDictionary to = getDictionary(args[1], target);
    DatabaseMetaData metaData = source.getMetaData();
    // The target's connected user name is passed as owner to the schema, key and index statements.
    String owner = target.getMetaData().getUserName();

    ArrayList columns = new ArrayList();
    ResultSet rs = metaData.getColumns(null, schema, table, null);
    while (rs.next()) {
      columns.add(new String[] {rs.getString("COLUMN_NAME"), rs.getString("DATA_TYPE"),
          rs.getString("TYPE_NAME"), rs.getString("COLUMN_SIZE"), rs.getString("IS_NULLABLE")});
    }
    // A table with no columns gives an empty array. The generic dictionary then returns no create
    // statement, and run skips a null statement.
    String[][] columnDetails = (String[][]) columns.toArray(new String[0][]);

    if (schema != null) {
      run(target, to.getSchemaQuery(new QualifiedIdentifier(null, schema, table), owner));
    }
    run(target, to.getSqlQueryForCreateTable(columnDetails, table, schema));

    // Keying on KEY_SEQ sorts the key columns into key order, whatever order the rows arrive in.
    // For example, B with seq 1 and A with seq 2 give [B, A].
    TreeMap keyColumns = new TreeMap();
    String keyName = null;
    rs = metaData.getPrimaryKeys(null, schema, table);
    while (rs.next()) {
      keyColumns.put(new Integer(rs.getShort("KEY_SEQ")), rs.getString("COLUMN_NAME"));
      // Each row overwrites keyName, so the last row's PK_NAME is used. If there are no key rows,
      // keyName stays null and no key statement is built.
      keyName = rs.getString("PK_NAME");
    }
    if (keyName != null && to.isPrimaryKeySupported()) {
      run(target, to.getAlterQueryForPrimaryKey(table, schema, owner,
          new Object[] {new ArrayList(keyColumns.values()), keyName}));
    }
    if (to.isIndexSupported()) {
      ArrayList indexInfo = new ArrayList();
      // The first entry is a header row naming the two fields, the same shape the tests build.
      indexInfo.add(new String[] {"INDEX_NAME", "COLUMN_NAME"});
      rs = metaData.getIndexInfo(null, schema, table, false, false);
      while (rs.next()) {
        // JDBC returns rows with a null INDEX_NAME for table statistics, and these are left out.
        if (rs.getString("INDEX_NAME") != null) {
          indexInfo.add(new String[] {rs.getString("INDEX_NAME"), rs.getString("COLUMN_NAME")});
        }
      }
      String[] indexQueries = to.getIndexQueriesForTable(indexInfo, table, schema, owner);
      for (int i = 0; i < indexQueries.length; i++) {
        run(target, indexQueries[i]);
      }
    }

    String insert = to.getPreparedStatement(table, columnDetails.length, null, schema);
    System.out.println(insert);
    PreparedStatement ps = target.prepareStatement(insert);
    String select = from.getQueryResult(table, null, schema, false);
    System.out.println(select);
    rs = source.createStatement().executeQuery(select);
    int rows = 0;
    while (rs.next()) {
      for (int i = 0; i < columnDetails.length; i++) {
        int sqlType = Integer.parseInt(columnDetails[i][1]);
        // Position i + 1 assumes the select returns columns in the same order as columnDetails.
        Object value = from.getObject(rs, sqlType, columnDetails[i][2], i + 1);
        to.setObject(ps, value, sqlType, columnDetails[i][2], i + 1);
      }
      // Each row is inserted with its own executeUpdate.
      ps.executeUpdate();
      rows++;
    }
    System.out.println(rows + " rows copied");
    source.close();
    target.close();
  }

  /**
   * URLs starting with jdbc:derby: get CloudScapeDictionary, and every other URL gets
   * GenericDictionary.
   */
  private static GenericDictionary getDictionary(String url, Connection connection)
      throws SQLException {
    if (url.startsWith("jdbc:derby:")) {
      return new CloudScapeDictionary(connection.getMetaData());
    }
    return new GenericDictionary(connection.getMetaData());
  }

  /**
   * A null query means the dictionary has nothing to run, so it is skipped without printing.
   */
  private static void run(Connection connection, String query) throws SQLException {
    if (query != null) {
      System.out.println(query);
      connection.createStatement().execute(query);
    }
  }
}
