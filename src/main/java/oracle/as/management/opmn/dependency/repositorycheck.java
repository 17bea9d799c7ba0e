/*
 * Waits, from the command line, until a repository dependency is ready and reports the outcome
 * through the exit code. parseArgs fills the static fields, and main then builds the shared
 * SchemaManager and polls either the OID status or checkDB once a second until the deadline
 * passes. Every outcome ends in System.exit, and a thrown error is printed before exiting with
 * one.
 */
package oracle.as.management.opmn.dependency;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.ias.repository.SchemaManager;
import oracle.ias.repository.schema.SchemaException;
import oracle.jdbc.driver.OracleDriver;

/**
 * repositorycheck waits until either the infrastructure OID is running
 * (-infraoidcheck) or a connection to the database of a given base schema
 * can be opened (-schemacheck), retrying once a second until the timeout
 * (in seconds) expires.
 *
 * Invoked as:
 *    java -Doracle.oraclehome=<oracle_home> oracle.as.management.opmn.dependency.repositorycheck <timeout> -schemacheck <base schema name>
 *    java -Doracle.oraclehome=<oracle_home> oracle.as.management.opmn.dependency.repositorycheck <timeout> -infraoidcheck
 *
 * Exits with zero when the check succeeds or no infrastructure is used,
 * and with one on failure, timeout or bad arguments.
 */

public class repositorycheck {

  /**
   * Assigned only in main; checkDB reads it, so checkDB needs main to have created the manager
   * first.
   */
  private static SchemaManager ias_schemaMgr;

  static final String checkOIDFlag = "-infraoidcheck";
  static final String checkSchemaFlag = "-schemacheck";
  private static String bSchemaName = null;
  private static String oracle_home = null;
  private static boolean checkOID;
  /**
   * Holds the timeout in seconds after parsing; main later overwrites it with an absolute deadline
   * in epoch milliseconds.
   */
  private static long timeout;


  private static void printUsage() {
    System.out.println("Usage: ");
    System.out.println("  java -Doracle.oraclehome=<oracle_home> oracle.as.management.opmn.dependency.repositorycheck <timeout> -schemacheck <base schema name>");
    System.out.println("  java -Doracle.oraclehome=<oracle_home> oracle.as.management.opmn.dependency.repositorycheck <timeout> -infraoidcheck");
  }
  

  private static void debugExecutionCheck(String inStr) {
      // Fixed schema names that force a pass or fail exit.
    
        if (inStr.equals("NovaScotiaFunPass")) {
          System.exit(0);
        } else if(inStr.equals("NovaScotiaFunFail")) {
	  System.exit(1);
        }
  }
  
  
  private static void parseArgs(String[] args) {
    int len = args.length;

    // Only two or three arguments are accepted: the timeout plus the OID flag, or the timeout, the
    // schema flag and the schema name.
    if (len <= 1 || len >= 4) {
      System.out.println("Illegal number of arguments");
      printUsage();
      System.exit(1);
    }
 
    /*
     * Get and verify timeout value
     */
 
    try {
      // Non-integer input exits here, but zero or negative values are accepted and just give a
      // deadline that has already passed.
      timeout = Integer.parseInt(args[0]);
    } catch (NumberFormatException err) {
      System.out.println("Illegal timeout value: " + args[0]);
      printUsage();
      System.exit(1);
    }
 
    /*
     * Get and verify flag value
     */
    
    if (len == 2) {
      if (args[1].equals(checkOIDFlag))
        checkOID = true;
      else {
        System.out.println("Illegal argument:  " + args[1]);
        printUsage();
        System.exit(1);
      }
 
    } else if (len == 3) {
      // The flag must match exactly, case included; a schema name alone in the second position is
      // rejected.
      if (args[1].equals(checkSchemaFlag)) {
        checkOID = false;
        bSchemaName = args[2];
      }
      else {
        System.out.println("Illegal argument:  " + args[1]);
        printUsage();
        System.exit(1);
      }
    }
 
    /*
     * Get oracle.oraclehome property.
     */
 
    oracle_home = System.getProperty("oracle.oraclehome");
 
    // Required even for the OID check, because main passes it to the SchemaManager constructor.
    if (oracle_home == null) {
      System.out.println("oracle.oraclehome must be defined when invoking repositorycheck");
      printUsage();
      System.exit(1);
    }
  }


  public static void main(String[] args) {
 
    parseArgs(args);
    // bSchemaName is only set on the three-argument path, and that path always clears checkOID, so
    // the name is never null here.
    if (!checkOID)
      debugExecutionCheck(bSchemaName);

    /*
     * Do checks
     */
 
    try {
      ias_schemaMgr = new SchemaManager(oracle_home);
 
      if (ias_schemaMgr == null)
        System.exit(1);
 
      // Without infrastructure there is nothing to wait for, so this counts as success.
      if (!ias_schemaMgr.getUseInfrastructure())
        System.exit(0);
 
      boolean rc = false;
 
      /*
       * Adjust timeout
       */
      timeout = System.currentTimeMillis() + (timeout * 1000);
 
      // The check always runs at least once before the deadline is tested. For example, a timeout
      // of 30 gives a deadline 30000 ms ahead, with one-second sleeps between failed attempts.
      while (!rc) {
        if (checkOID) {
          rc = ias_schemaMgr.getOIDRunning();
        } else {
          // A failed connection is retried; any other exception from checkDB is not, it goes to
          // the catch below and exits with one.
          rc = checkDB(bSchemaName);
        }
        if (!rc && timeout < System.currentTimeMillis()) {
          break;
        } else if (!rc) {
          Thread.sleep(1000);
        }
      }
      if (rc)
        System.exit(0);
      else
        System.exit(1);
 
    } catch (Throwable e) {
      e.printStackTrace();
      System.exit(1);
    }

  }


  /**
   * Tries to open and close a connection to the database of the given
   * base schema.
   *
   * @param baseSchema the base schema name
   * @return true if a connection could be opened
   * @exception SQLException
   * @exception SchemaException
   */
  static boolean checkDB(String baseSchema) throws SQLException,
      SchemaException {
    Connection connect = null;
    boolean rc = false;

    // A null connect string or password makes the check fail quietly, which the loop retries.
    String ias_dbConnect = ias_schemaMgr.getDBConnect(baseSchema, 1);

    if (ias_dbConnect != null ) {
      String ias_dbPassword = ias_schemaMgr.getDBPassword(baseSchema);
  
      if (ias_dbPassword != null ) {
        String ias_schema = ias_schemaMgr.getSchema(baseSchema);
  
        // Without a mapped schema, the base schema name is used as the database user.
        if (ias_schema == null)
          ias_schema = baseSchema;
  
        ias_dbConnect = "jdbc:oracle:thin:@" + ias_dbConnect;
        // This runs on every attempt, so each poll registers a new driver instance.
        DriverManager.registerDriver(new OracleDriver());
        try {
          connect = DriverManager.getConnection(ias_dbConnect, ias_schema,
              ias_dbPassword);
        } catch (SQLException e) {
          // A database that refuses the connection, still starting for example, fails this
          // attempt, which the loop retries.
        }
        if (connect != null) {
          connect.close();
          rc = true;
        }
      }
    }

    return rc;
  }
 
}
