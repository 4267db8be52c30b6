/*
 * Adapts the generic dictionary to a target whose type table drops identity types. It maps
 * n-prefixed and large-object source types onto long binary or long character types, caps column
 * sizes at the reported precision, and turns off schemas, quoting and authorization. The
 * superclass constructor calls the overriding loadTypeInfo to fill the shared type maps, and the
 * column type, size and definition methods then read those maps while building DDL.
 */
package com.daldalix.tools.importexport;

import com.daldalix.daffodildb.utils.DBDate;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class CloudScapeDictionary extends GenericDictionary {


  protected TargetDBHandler target;

  public CloudScapeDictionary(DatabaseMetaData metaData) {
    super(metaData);

  }

  /**
   * Runs from the superclass constructor, before this class's own field initialisers. A later
   * getTypeInfo row with the same type code replaces an earlier one. Any failure, such as a
   * non-numeric code, is rethrown unchecked.
   */
  public void loadTypeInfo(DatabaseMetaData metaData) {
    try (ResultSet rs = metaData.getTypeInfo()) {
      while (rs.next()) {
        String typeName = rs.getString(1);
        if (typeName.toLowerCase().indexOf("identity") > -1) {
          continue;
        }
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

  /**
   * Name overrides come first. Otherwise the code is remapped, for example Types.BLOB to
   * LONGVARBINARY, and the target's name for that code is returned, or null if the target listed
   * none.
   */
  public String getCorrespondingColumnType(int sqlType, String typeName) {
    if (typeName.equalsIgnoreCase("ntext")) {
      return "LONG BIT VARYING";
    }
    if (typeName.equalsIgnoreCase("nchar")) {
      return "CHAR";
    }
    if (typeName.equalsIgnoreCase("nvarchar")) {
      return "VARCHAR";
    }
    switch (sqlType) {
      case Types.BINARY:
        sqlType = Types.LONGVARBINARY;
        break;
      case Types.BOOLEAN:
        sqlType = Types.BIT;
        break;
      case Types.BLOB:
        sqlType = Types.LONGVARBINARY;
        break;
      case Types.CLOB:
        sqlType = Types.LONGVARCHAR;
        break;
    }
    return (String) dataTypes.get(new Integer(sqlType));
  }

  /**
   * Only columnNoNulls (0) means not nullable, so columnNullableUnknown counts as nullable.
   */
  public boolean isNullable(String nullble) {
    if (Integer.parseInt(nullble) == DatabaseMetaData.columnNoNulls) {
      return false;
    }
    return true;
  }

  /**
   * Uses the target's maximum when the size exceeds it or is 0; for example, size 40000 against a
   * listed 32700 gives "32700". With no listed precision the maximum is 0, so any size of 0 or
   * more returns null.
   */
  public String getCorrespondingColumnSize(String sqlTypeName, String size) {
    String maximumSize = (String) dataTypesMaximumLength.get(sqlTypeName.toLowerCase());
    long maximum = Long.parseLong(maximumSize == null ? "0" : maximumSize);
    if (Long.parseLong(size) > maximum || Long.parseLong(
        size) == 0) {
      return maximumSize;
    }
    return size;
  }

  /**
   * Normalises the code first, then streams Clob and Blob values with their length. A DBDate is
   * rebound as java.sql.Date from its millisecond time, and anything else goes to setObject.
   * SQLException propagates; other exceptions are printed and the parameter is left unset.
   */
  public void setObject(PreparedStatement preparedStatement, Object obj,
                        int corrspondingSqlType, String sqlTypeName,
                        int columnIndex) throws Exception {
    try {
      corrspondingSqlType = getCorrespondingSqlType(corrspondingSqlType,
          sqlTypeName);
      if (obj == null) {
        preparedStatement.setNull(columnIndex, corrspondingSqlType);
      }
      else {
        if (corrspondingSqlType==Types.BLOB && obj instanceof byte[]) {
          preparedStatement.setBytes(columnIndex, (byte[])obj);
        }if (corrspondingSqlType==Types.LONGVARCHAR && obj instanceof Clob) {
          InputStream stream = ((Clob)obj).getAsciiStream();
          preparedStatement.setAsciiStream(columnIndex,stream,((Clob)obj).length());

        }
        else if (corrspondingSqlType==Types.LONGVARBINARY && obj instanceof Blob) {
          InputStream stream = ((Blob)obj).getBinaryStream();
          preparedStatement.setBinaryStream(columnIndex, stream,
                                            ((Blob)obj).length());
        }
        else if (obj instanceof DBDate) {

          preparedStatement.setObject(columnIndex,
                                      new java.sql.Date( ( (Date) obj).getTime()),corrspondingSqlType) ;
        }
        else {

          preparedStatement.setObject(columnIndex, obj,
                                      corrspondingSqlType);

        }
      }

    }
    catch (SQLException ex) {
      throw ex;
    }
    catch (Exception e) {

      e.printStackTrace();
    }

  }

  /**
   * Text types go to Types.OTHER and n-prefixed ones to their plain codes. BOOLEAN becomes BIT,
   * and BLOB and CLOB become their long forms; other codes come back unchanged.
   */
  public int getCorrespondingSqlType(int sqlType, String sqlTypeName) throws Exception {
    if (sqlTypeName.equalsIgnoreCase("ntext") || sqlTypeName.equalsIgnoreCase("text")) {
      return Types.OTHER;
    }
    if (sqlTypeName.equalsIgnoreCase("nchar")) {
      return Types.CHAR;
    }
    if (sqlTypeName.equalsIgnoreCase("nvarchar")) {
      return Types.VARCHAR;
    }
    switch (sqlType) {
      case Types.BOOLEAN:
        sqlType = Types.BIT;
        break;
      case Types.BLOB:
        sqlType = Types.LONGVARBINARY;
        break;
      case Types.CLOB:
        sqlType = Types.LONGVARCHAR;
        break;
    }
    return sqlType;

  }


  /**
   * LONG VARCHAR columns are read as String, and an SQLException is rethrown unchecked.
   */
  public Object getObject(ResultSet rs, int columnType, String typeName,
                          int columnIndex) {
    try {
        if (columnType == Types.LONGVARCHAR && typeName.equalsIgnoreCase("LONG VARCHAR")) {
          return rs.getString(columnIndex);
        }
        return rs.getObject(columnIndex);

    }
    catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

    /**
     * With schemas and quoting off, the inherited getQueryPart emits the bare table name and
     * getSchemaQuery returns null.
     */
    public boolean isSchemaSupported() {
      return false;
    }

    public boolean isQuotedIdentifierSupported() {
      return false;
    }

    public boolean isAutorizationSupported() {
      return false;
    }

    public boolean isSchemaSupportedForSelect() {
      return false;
    }

    public boolean isPrimaryKeySupported() {
      return true;
    }

    public boolean isIndexSupported(){
      return true;
    }

    /**
     * Only the listed types get "(size)"; for example, VARCHAR and "255" give VARCHAR(255). Unlike
     * the superclass, there is no CLOB fallback or DECIMAL rewrite here.
     */
    public String getDataTypeDefinition(String typeName,String size){

      if(typeName.equalsIgnoreCase("CHAR") || typeName.equalsIgnoreCase("BIT")
         || typeName.equalsIgnoreCase("BIT VARYING")
         ||typeName.equalsIgnoreCase("DECIMAL")
         ||typeName.equalsIgnoreCase("CHARACTER")
         ||typeName.equalsIgnoreCase("VARCHAR")
         ||typeName.equalsIgnoreCase("CLOB")
         ||typeName.equalsIgnoreCase("BLOB")
         )
        {
          return typeName+"("+size+")";
        }
        else
            return typeName;
    }

}
