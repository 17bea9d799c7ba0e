/*
 * Stand-in for the application server's repository API, which cannot be had here. The repository
 * settings of an Oracle home are the properties file repository.properties under it:
 * UseInfrastructure, OIDHost and OIDPort, and for each base schema <base>.DBConnect
 * (host:port/database), <base>.DBPassword and <base>.Schema (the database user). Each call reads
 * the file afresh, as the real repository is live.
 */
package oracle.ias.repository;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import oracle.ias.repository.schema.SchemaException;

public class SchemaManager {

  private final Path settingsFile;

  public SchemaManager(String oracleHome) throws SchemaException {
    settingsFile = Path.of(oracleHome, "repository.properties");
    settings();
  }

  private Properties settings() throws SchemaException {
    Properties settings = new Properties();
    try (Reader in = Files.newBufferedReader(settingsFile)) {
      settings.load(in);
    } catch (IOException e) {
      throw new SchemaException("Cannot read the repository settings " + settingsFile, e);
    }
    return settings;
  }

  public boolean getUseInfrastructure() throws SchemaException {
    return Boolean.parseBoolean(settings().getProperty("UseInfrastructure"));
  }

  /** True when a connection to the directory's host and port opens now. */
  public boolean getOIDRunning() throws SchemaException {
    Properties settings = settings();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(settings.getProperty("OIDHost"),
          Integer.parseInt(settings.getProperty("OIDPort"))), 1000);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** The connect string host:port/database of the base schema, or null without an entry. */
  public String getDBConnect(String baseSchema, int type) throws SchemaException {
    return settings().getProperty(baseSchema + ".DBConnect");
  }

  public String getDBPassword(String baseSchema) throws SchemaException {
    return settings().getProperty(baseSchema + ".DBPassword");
  }

  public String getSchema(String baseSchema) throws SchemaException {
    return settings().getProperty(baseSchema + ".Schema");
  }
}
