package com.lorlatro.money.util;

/**
 * Various useful functions for JDBC.
 *
 */
public class JdbcUtils {

  /**
   * Returns select statement created from given strings.
   * 
   * @param columns values separated by commas
   * @param tables values separated by commas
   * @param where expression
   * @return select statement
   */
  public static String createSelectStr(
    String columns, String tables, String where) {
    // Parts are spliced in verbatim. An empty where adds no WHERE clause and a null one throws
    // NullPointerException. ("a,b", "t", "x=1") gives "SELECT a,b FROM t WHERE x=1".
    String select = "SELECT " + columns + " FROM " + tables;

    select += (where.equals("") ? "" : " WHERE " + where);

    return select;
  }



  /**
   * Returns select statement created from given strings.
   * 
   * @param columns values separated by commas
   * @param tables values separated by commas
   * @param where expression
   * @param orderBy expression
   * @return select statement
   */
  public static String createSelectStr(
    String columns, String tables, String where, String orderBy) {
    String select = "SELECT " + columns + " FROM " + tables;

    select += (where.equals("") ? "" : " WHERE " + where);

    select += (orderBy.equals("") ? "" : " ORDER BY " + orderBy);

    return select;
  }
}
