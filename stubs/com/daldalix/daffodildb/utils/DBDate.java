/*
 * Stand-in for the database engine's DBDate, which no registry serves: a java.sql.Date built from
 * its millisecond time, the only form that CloudScapeDictionary uses.
 */
package com.daldalix.daffodildb.utils;

public class DBDate extends java.sql.Date {

  public DBDate(long date) {
    super(date);
  }
}
