package app.render;

/**
 * Base of every Scene; it declares no members of its own.
 */
public abstract class Widget {
}
