/*
 * Empty checked exception that RecordStore.open throws when the named file is absent.
 */
package app.storage;

public final class NotFoundException extends Exception {

}
