/*
 * Stand-in for the database engine's SystemFieldsInfo, which no registry serves: its system
 * columns, the row id first.
 */
package com.daldalix.database.general;

public class SystemFieldsInfo {

  public static String[] systemFields = {"rowid"};
}
