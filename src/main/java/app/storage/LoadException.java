/*
 * Empty checked exception type that carries no message, cause or data.
 */
package app.storage;

public final class LoadException extends Exception {

}
