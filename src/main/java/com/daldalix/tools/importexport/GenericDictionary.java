/*
 * Maps source column types and values onto a target described by its JDBC DatabaseMetaData, and
 * builds the SQL strings that recreate and fill tables. The constructor calls loadTypeInfo to fill
 * the two type maps, which later name and size lookups read. getSqlQueryForCreateTable passes each
 * column through getCorrespondingColumnType, getCorrespondingColumnSize and getDataTypeDefinition.
 * Key, index, select and insert statements come from their own builders, and rows are bound with
 * getObject and setObject. The is...Supported flags decide quoting and schema qualification, so
 * overriding them changes every generated statement.
 */
package com.daldalix.tools.importexport;

import com.daldalix.database.general.QualifiedIdentifier;
import com.daldalix.database.general.SystemFieldsInfo;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

public class GenericDictionary {

  /**
   * Target JDBC type code (Integer) to the type name reported by getTypeInfo.
   */
  protected HashMap dataTypes = new HashMap();
  /**
   * Lower-cased type name to its reported precision string, which may be null.
   */
  protected HashMap dataTypesMaximumLength = new HashMap();

  public GenericDictionary(DatabaseMetaData metaData) {
    // loadTypeInfo is overridable, so a subclass version runs here, before the subclass's own
    // field initialisers.
    loadTypeInfo(metaData);
  }

  public void loadTypeInfo(DatabaseMetaData metaData) {
    try (ResultSet rs = metaData.getTypeInfo()) {
      while (rs.next()) {
        String typeName = rs.getString(1);
        // Identity variants stay out of both maps. Among the remaining rows, a later one with the
        // same code replaces an earlier one.
        if (typeName.toLowerCase().indexOf("identity") > -1) {
          continue;
        }
        // Per getTypeInfo, column 1 is the type name, 2 the SQL type code and 3 the precision.
        Integer sqlType = new Integer(rs.getString(2).trim());
        dataTypes.put(sqlType, typeName);
        String maximumPrecision = rs.getString(3);
        dataTypesMaximumLength.put(typeName.toLowerCase(), maximumPrecision);
      }
    }
    catch (Exception ex1) {
      throw new RuntimeException(ex1);
    }
  }

  public String getCorrespondingSQL(String query) {
    return query;
  }

  /**
   * Name rules are checked in order; for example, "mediumtext" gives CLOB and "int4" gives "int",
   * while "integer" falls through. Only when no rule matches is the code remapped (DATE and TIME
   * to TIMESTAMP, OTHER, STRUCT, ARRAY and REF to LONGVARBINARY) and looked up, which yields null
   * if the target lists no such type.
   */
  public String getCorrespondingColumnType(int sqlType, String typeName) {
    if (typeName.equalsIgnoreCase("ntext") || typeName.equalsIgnoreCase("text") ||
        typeName.toLowerCase().endsWith("text")) {
      return "CLOB";
    }
    else if (typeName.toLowerCase().endsWith("blob")) {
      return "BLOB";
    }
    else if (typeName.toLowerCase().endsWith("tinyint")) {
      return  "smallint";
    }
    else if (typeName.equalsIgnoreCase("BOOL")) {
      return  "BOOLEAN";
    }
    else if (typeName.equalsIgnoreCase("counter")) {
      return  "long";
    }
    else if (typeName.toLowerCase().trim().startsWith("int") &&
        !typeName.equalsIgnoreCase("integer")) {
      return  "int";
    }
    else if (typeName.equalsIgnoreCase("nchar")) {
      return  "char";
    }
    else if (typeName.equalsIgnoreCase("nvarchar")) {
      return  "varchar";
    }
    else if (typeName.equalsIgnoreCase("timestamp")) {
      return "timeStamp";
    }
    else if(typeName.equalsIgnoreCase("FLOAT")){
      return "FLOAT";
    }
    switch (sqlType) {
       case Types.NCHAR:
         sqlType = Types.CHAR;
         break;
       case Types.LONGVARBINARY:
         sqlType = Types.BLOB;
         break;
       case Types.BOOLEAN:
         sqlType = Types.BIT;
         break;
       case Types.DATE:
       case Types.TIME:
         sqlType = Types.TIMESTAMP;
         break;
       case Types.OTHER:
         sqlType = Types.LONGVARBINARY;
         break;
       case Types.STRUCT:
       case Types.ARRAY:
       case Types.REF:
         sqlType = Types.LONGVARBINARY;
         break;
     }
    return ( (String) dataTypes.get(new Integer(sqlType)));
  }

  public void setObject(PreparedStatement preparedStatement, Object obj,
                        int corrspondingSqlType, String sqlTypeName,
                        int columnIndex) throws Exception {
    try {
      // Normalising first lets a source "text" column reach the CLOB branch below.
      corrspondingSqlType = getCorrespondingSqlType(corrspondingSqlType,
          sqlTypeName);
      if (obj == null) {
        preparedStatement.setNull(columnIndex, corrspondingSqlType);
      }
      else if (corrspondingSqlType == Types.BIT && obj instanceof Boolean) {
        if (obj.equals(Boolean.FALSE)) {
          obj = new Integer("0");
        }
        else if (obj.equals(Boolean.TRUE)){
          obj = new Integer("1");
        }
        preparedStatement.setObject(columnIndex, obj,
                                    corrspondingSqlType);

      }
      else if (corrspondingSqlType == Types.BLOB &&
               obj instanceof byte[]) {
        preparedStatement.setBytes(columnIndex, (byte[]) obj);
      }
      else if (corrspondingSqlType == Types.BLOB &&
               obj instanceof InputStream) {
        InputStream inputStream = (InputStream) obj;
        preparedStatement.setBinaryStream(columnIndex, inputStream);
      }
      else if (corrspondingSqlType == Types.CLOB &&
               obj instanceof String) {
        preparedStatement.setString(columnIndex, (String) obj);
      }
      else {
          preparedStatement.setObject(columnIndex, obj,
                                      corrspondingSqlType);
      }

    }
    catch (SQLException ex) {
      throw ex;
    }
    catch (Exception e) {
      // Non-SQL exceptions are only printed, so that parameter stays unset.
      e.printStackTrace();
    }
  }

  /**
   * Uses the same name rules as getCorrespondingColumnType, except BOOL, but returns a JDBC code,
   * so binding matches the DDL; for example, "bigtext" gives Types.CLOB.
   */
  public int getCorrespondingSqlType(int sqlType, String sqlTypeName) throws Exception {
    if (sqlTypeName.equalsIgnoreCase("ntext") || sqlTypeName.equalsIgnoreCase("text") ||
        sqlTypeName.toLowerCase().endsWith("text")) {
      return Types.CLOB;
    }
    else if (sqlTypeName.toLowerCase().endsWith("blob")) {
      return Types.BLOB;
    }
    else if (sqlTypeName.toLowerCase().endsWith("tinyint")) {
         return Types.SMALLINT;
       }

      else if (sqlTypeName.equalsIgnoreCase("counter")) {
      return  Types.BIGINT;
      }
      else if (sqlTypeName.toLowerCase().trim().startsWith("int") &&
          !sqlTypeName.equalsIgnoreCase("integer")) {
        return  Types.INTEGER;
      }
    else if (sqlTypeName.equalsIgnoreCase("nchar")) {
      return  Types.CHAR;
    }
    else if (sqlTypeName.equalsIgnoreCase("nvarchar")) {
      return  Types.VARCHAR;
    }
    else if (sqlTypeName.equalsIgnoreCase("timestamp")) {
      return  Types.TIMESTAMP;
    }
    else if(sqlTypeName.equalsIgnoreCase("FLOAT")){
      return Types.FLOAT;
    }
    switch (sqlType) {
      case Types.NCHAR:
        sqlType = Types.CHAR;
        break;
      case Types.LONGVARBINARY:
        sqlType = Types.BLOB;
        break;
      case Types.BOOLEAN:
        sqlType = Types.BIT;
        break;
      case Types.DATE:
      case Types.TIME:
        sqlType = Types.TIMESTAMP;
        break;
      case Types.OTHER:
        sqlType = Types.LONGVARBINARY;
        break;
      case Types.STRUCT:
      case Types.ARRAY:
      case Types.REF:
        sqlType = Types.LONGVARBINARY;
        break;
    }
    return sqlType;

  }


  public Object getObject(ResultSet rs, int columnType, String typeName,
                          int columnIndex) {
    try {

      return rs.getObject(columnIndex);

    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Swaps the last comma and what follows for ")", so "( "a" int," becomes "( "a" int)". With no
   * comma, substring throws and null is returned.
   */
  public String getFinalQuery(String query) {
    try {
      return query.substring(0, query.lastIndexOf(",")).concat(")");
    }
    catch (StringIndexOutOfBoundsException ex) {
      return null;
    }
  }

  /**
   * Turns each space into an underscore by recursing on the text after the first space, so "a b c"
   * becomes "a_b_c".
   */
  private String getValidName(String columnName) {
    if (columnName.indexOf(" ") != -1) {
      String cn = columnName.substring(0, columnName.indexOf(" "));
      cn += "_";
      cn += getValidName(columnName.substring(columnName.indexOf(" ") + 1,
          columnName.length()));
      return cn;
    }
    return columnName;
  }

  public boolean isNullable(String nullble) {
    // Only the code 1 counts as not nullable. A non-numeric string throws NumberFormatException.
    if (Integer.parseInt(nullble) == 1) {
      return false;
    }
    return true;
  }

  public static String getQuotedName(String columnName) {
    // A name matching the first system field, ignoring case and surrounding spaces, is renamed
    // before quoting.
    if(columnName.trim().equalsIgnoreCase(SystemFieldsInfo.systemFields[0])) columnName = "rowIdentity" ; // the system row id column is renamed
    return "\""+columnName+"\"";
  }

  public String getCorrespondingColumnSize(String sqlTypeName, String size) {
    return size;
  }

  /**
   * A CLOB under 4096 becomes VarChar2(size). Character types keep "(size)" unless the size
   * exceeds the listed maximum, in which case CLOB is used; for example, VARCHAR 5000 against a
   * maximum of 4000 gives CLOB.
   */
  public String getDataTypeDefinition(String typeName, String size) {
    if(typeName.equalsIgnoreCase("CLOB") && Long.parseLong(size) < 4096){
      return "VarChar2"+"("+size+")";
    }
    if (typeName.equalsIgnoreCase("CHAR") || typeName.equalsIgnoreCase("CHARACTER")
        || typeName.equalsIgnoreCase("VARCHAR") || typeName.equalsIgnoreCase("VARCHAR2")) {    	
      // A type with no listed precision makes Long.parseLong throw NumberFormatException.
      if(Long.parseLong(size) > Long.parseLong((String)dataTypesMaximumLength.get(typeName.toLowerCase()))){
          return "CLOB";
       }else{
            return typeName + "(" + size + ")";
       }    
    } 
    else if (typeName.equalsIgnoreCase("CHAR") 
        || typeName.equalsIgnoreCase("CHARACTER")
        || typeName.equalsIgnoreCase("VARCHAR") 
        || typeName.equalsIgnoreCase("VARCHAR2") 
        || typeName.equalsIgnoreCase("LONGVARCHAR")
        || typeName.equalsIgnoreCase("CLOB") 
        || typeName.equalsIgnoreCase("RAW")) {
    if (typeName.equalsIgnoreCase("BLOB"))
        return "BLOB";
      // Reached by LONGVARCHAR, CLOB of 4096 or more, and RAW, because the other names are taken
      // above.
      return typeName + "(" + size + ")";
    }
    else if (typeName.equalsIgnoreCase("DECIMAL") || typeName.equalsIgnoreCase("DEC")) {
    	
    	// Size 10 gives int. Any other size gives a fixed precision and scale, so DECIMAL with 18
    	// yields DECIMAL(28,10).
    	if(size.equalsIgnoreCase("10")){
    		return "int";
    	}
    	
    	return typeName + "(" + 28 + "," + 10 + ")";
    }
    else {
      return typeName;
    }
  }

  public boolean isPrimaryKeySupported() {
    return true;
  }

  public boolean isIndexSupported(){
    return true;
  }

  /**
   * getQueryPart, qotedName and getSchemaQuery read these flags at every call.
   */
  public boolean isSchemaSupported() {
    return true;
  }

  public boolean isQuotedIdentifierSupported() {
    return true;
  }

  public boolean isAutorizationSupported() {
    return true;
  }

  public boolean isSchemaSupportedForSelect() {
    return true;
  }

  /**
   * objs[0] must be an ArrayList of key columns and objs[1] the constraint name. For example,
   * table t, key pk and columns a, b give alter table "t" add constraint "pk" Primary Key("a","b")
   * when quoting is on.
   */
  public String getAlterQueryForPrimaryKey(String tableName,  String schemaName, String owner,Object[] objs) throws SQLException{
    StringBuffer query = new StringBuffer(" ");
    String keyName = objs[1].toString();
    ArrayList primaryKeyColumns=(ArrayList)objs[0];
    query.append("alter table ")
    .append(getQueryPart(tableName,schemaName));
    query.append(" add constraint ")
            .append( qotedName(keyName) )
            .append(" Primary Key(");
    for (int i = 0, size = primaryKeyColumns.size(); i < size; i++) {
 String primaryKeyColumn = primaryKeyColumns.get(i).toString();
 query.append(qotedName(primaryKeyColumn));
 if (i < size - 1) {
   query.append(",");
 }

    }
    query.append(")");
    return query.toString();
  }

  /**
   * Quoting, and with it the system-field renaming, happens only when isQuotedIdentifierSupported
   * returns true.
   */
  private String qotedName(String primaryKeyColumn) {
    return isQuotedIdentifierSupported()?getQuotedName(primaryKeyColumn):primaryKeyColumn;
  }

  public String getSetSchemaQuery(String schemaName){
    return "set Schema "+schemaName;
  }

  /**
   * A schema is used only if it is supported and is not null, empty or the text "null" in any
   * case; for example, s and t give "s"."t".
   */
  public String getQueryPart( String tableName, String schemaName){
    String tableQueryPart=null;
    if(isSchemaSupported()&&schemaName!=null&&!schemaName.equalsIgnoreCase("")&&!schemaName.equalsIgnoreCase("null") ){

      tableQueryPart=qotedName(schemaName)+"."+qotedName(tableName);

    }else
      tableQueryPart=qotedName(tableName);
    return tableQueryPart;
  }

  /**
   * Element 1 of getTableName() is taken as the schema. The result is null when schemas are off or
   * that element is null, empty or "null". The owner is appended unquoted.
   */
  public String getSchemaQuery(QualifiedIdentifier qualifiedIdentifier, String owner) throws Exception{
    String schemaQuery=null;
    String tableNameParts[]=qualifiedIdentifier.getTableName();
    if(isSchemaSupported()&&tableNameParts[1]!=null&&!tableNameParts[1].equalsIgnoreCase("")&&!tableNameParts[1].equalsIgnoreCase("null") ){
      schemaQuery="create schema " + qotedName(tableNameParts[1]);
      if(isAutorizationSupported()){

        schemaQuery = schemaQuery + " authorization " + owner;
      }
    }
    return schemaQuery;
  }


  /**
   * Each row holds name, code, type name, size and nullable flag. The size lookup uses the
   * translated type name. Only "NO" adds not null. getFinalQuery closes the trailing comma and
   * returns null for an empty array.
   */
  public String getSqlQueryForCreateTable(String columnDetails[][], String tableName,  String schemaName) throws SQLException{
    StringBuffer createTableQuery = new StringBuffer(" ");

    createTableQuery.append("create table ")
        .append(getQueryPart(tableName,schemaName))
        .append( " ( ");

    for (int i = 0; i < columnDetails.length; i++) {
      String columnName = columnDetails[i][0];
      int sqlType = Integer.parseInt(columnDetails[i][1]);
      String typeName=columnDetails[i][2];
      String size=columnDetails[i][3];
      String nullable=columnDetails[i][4];
      typeName = getCorrespondingColumnType(sqlType,  typeName);     
      size = getCorrespondingColumnSize(typeName, size);

      createTableQuery.append(qotedName(columnName));

      createTableQuery.append(" ");
      createTableQuery.append(getDataTypeDefinition(typeName, size));
      if (nullable.equals("NO")){
        createTableQuery.append(" ").append("not null");
      }   
      createTableQuery.append(',');
    }
    return getFinalQuery(createTableQuery.toString());
  }

  /**
   * Rows are String[] pairs of index name and column name, read from row 1, with each index's rows
   * consecutive. For example, (ix,a),(ix,b),(iy,c) give indexes "ix"("a","b") and "iy"("c"). The
   * outer loop advances by the group size held in limit.
   */
  public String[] getIndexQueriesForTable(ArrayList indexInfo,  String tableName,
                                          String schemaname, String owner) throws SQLException {
    ArrayList indexQueries = new ArrayList();
    String[][] strIndexInfo = (String[][])indexInfo.toArray(new String[0][]);
    int limit = 1;
    for (int i = 1; i < strIndexInfo.length; i+=limit) {

      StringBuffer indexQuery = new StringBuffer("");
      limit = 1;

      // consecutive rows with the same index name belong to one index
      int j = i;
      for (; j < strIndexInfo.length; j++) {
        try {
          // At the last row, j + 1 is out of bounds. The swallowed exception leads to break, so j
          // ends on the group's last row.
          if (strIndexInfo[j][0].equalsIgnoreCase(strIndexInfo[j + 1][0])) {
            limit++;
            continue;

          }
        }
        catch (Exception ex) {
        }
        break;
      }
      indexQuery.append("Create index ").append(qotedName(strIndexInfo[j][0])).append(" on ").append(getQueryPart(tableName,schemaname)).append("(");

      for (int k = i; k < limit+i; k++) {
        indexQuery.append(qotedName(strIndexInfo[k][1])).append(",");

      }
      // The comma after the last column becomes the closing parenthesis.
      int x = indexQuery.lastIndexOf(",");
      indexQuery.replace(x, x + 1, ")");

      indexQueries.add(indexQuery.toString());
    }
    return (String[])indexQueries.toArray(new String[0]);
  }

  public String getQueryResult( String tableName, String columnName, String schemaName, boolean  updation0_insertion1){
    // columnName and the boolean do not change the query.
    return "Select * from "+getQueryPart(tableName,schemaName);
  }

  /**
   * Emits one placeholder per column; for example, 3 gives insert into "t" values( ?, ?, ?). A
   * columnCount of 0 leaves no comma, so substring throws.
   */
  public String getPreparedStatement( String tableName, int columnCount,  String columnName,String schemaName) {

    StringBuffer query = new StringBuffer();
    String s;
    query.append("insert into ").append(getQueryPart(tableName,schemaName))
        .append(" values(");

    for (int i = 1; i <= columnCount; i++) {
      query.append(" ?,");

    }
    s=query.toString();
    query.setLength(0);
    query.append(s.substring(0,s.lastIndexOf(",")));
    query.append(")");

    return query.toString();

  }



}
