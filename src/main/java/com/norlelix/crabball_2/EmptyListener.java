/*
 * Listener implementation that declares nothing of its own.
 */
package com.norlelix.crabball_2;

public final class EmptyListener implements Listener {
}
