/*
 * Keeps one current scene in a public static field. setScene calls clear first, so the old scene's
 * onExit runs before the new one is stored and entered. A null scene just leaves none, and writing
 * the field directly skips both hooks.
 */
package app.render;

/**
 * Holds the Scene that GameView draws and sends input to. A change of scene runs the old one's
 * onExit and the new one's onEnter.
 */
public final class SceneHolder {

    public static Scene scene;

    private SceneHolder() {
    }

    public static void setScene(Scene next) {
        clear();
        scene = next;
        if (scene != null) scene.onEnter();
    }

    public static void clear() {
        if (scene != null) scene.onExit();
        scene = null;
    }
}
