/*
 * Stand-in for the maker's JDBC driver, which is not used here: it accepts the URLs
 * jdbc:oracle:thin:@host:port/database and hands each on, as jdbc:postgresql://host:port/database
 * with the properties it was given, to PostgreSQL's JDBC driver.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver {

  private static final String PREFIX = "jdbc:oracle:thin:@";

  private final Driver postgresql = new org.postgresql.Driver();

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    return postgresql.connect("jdbc:postgresql://" + url.substring(PREFIX.length()), info);
  }

  public boolean acceptsURL(String url) { return url != null && url.startsWith(PREFIX); }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }

  public int getMajorVersion() { return 1; }

  public int getMinorVersion() { return 0; }

  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
