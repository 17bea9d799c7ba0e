/*
 * Stand-in for the application server's repository API, which cannot be had here: the checked
 * exception for what the repository cannot answer.
 */
package oracle.ias.repository.schema;

public class SchemaException extends Exception {

  public SchemaException(String message, Throwable cause) {
    super(message, cause);
  }
}
