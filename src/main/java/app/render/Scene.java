/*
 * Abstract screen that must draw itself with a Painter; its pointer, key, enter and exit callbacks
 * default to doing nothing, so subclasses override only what they use.
 */
package app.render;

public abstract class Scene extends Widget {

    public abstract void draw(Painter painter);

    public void onPointerUp(int x, int y) {

    }

    public void onPointerMove(int x, int y) {

    }

    public void onPointerDown(int x, int y) {

    }

    public void onKeyDown(int keyCode) {

    }

    public void onKeyUp(int keyCode) {

    }

    protected void onEnter() {

    }

    protected void onExit() {

    }
}
