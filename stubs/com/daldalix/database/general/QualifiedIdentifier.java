/*
 * Stand-in for the database engine's QualifiedIdentifier, which no registry serves: a table name
 * held as its parts, catalog, schema and table, in that order.
 */
package com.daldalix.database.general;

public class QualifiedIdentifier {

  private String[] tableName;

  public QualifiedIdentifier(String catalog, String schema, String table) {
    tableName = new String[] {catalog, schema, table};
  }

  public String[] getTableName() {
    return tableName;
  }
}
