/*
 * Empty checked exception that RecordStore.save throws when writing fails.
 */
package app.storage;

public final class SaveException extends Exception {

}
