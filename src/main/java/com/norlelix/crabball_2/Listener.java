package com.norlelix.crabball_2;

/**
 * Declares no members; EmptyListener implements it.
 */
public interface Listener {
}
