package com.norlelix.crabball_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class StartTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.finish();
    }

    @Test
    public void languageMenuLeadsThroughSoundQuestionAndSplashesToMainMenu() throws Exception {
        game = new GameDriver();
        String text = game.show(44, "Deutsch");
        System.out.println(text);
        game.tap(160, 89);
        text = game.show(3, "Ton einschalten?");
        System.out.println(text);
    }
}
