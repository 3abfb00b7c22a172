/*
 * Empty abstract Scene subtype with only a no-argument constructor.
 */
package com.norlelix.crabball_2;

import app.render.Scene;

abstract class BaseGameLayer extends Scene {
    BaseGameLayer() {
    }
}
