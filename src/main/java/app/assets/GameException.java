package app.assets;

/**
 * Checked exception that the lifecycle hooks may throw; it carries no message or fields of its
 * own.
 */
public final class GameException extends Exception {

}
