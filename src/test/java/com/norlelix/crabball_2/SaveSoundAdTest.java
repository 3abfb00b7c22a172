/*
 * Checks three things: the save array survives a restart through the CrabVolley record store;
 * GameUtil's sound queue drops duplicates, has a cap and gives way by priority; and the banner
 * view moves between menus and matches. Sound checks read GameUtil's private soundSlots vector,
 * whose entries are Object arrays with the sound id at index 0 and its player at index 2.
 */
package com.norlelix.crabball_2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import app.storage.RecordStore;

import com.admarvel.android.ads.AdMarvelView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowGameSurface.class)
public class SaveSoundAdTest {

    private GameDriver game;

    @After
    public void stop() throws Exception {
        game.finish();
    }

    @Test
    public void progressOptionsAndScoresSurviveARestart() throws Exception {
        game = new GameDriver();
        game.toMainMenu();
        GameUtil.saveData[6] = 4;
        GameUtil.saveData[7] = 2;
        GameUtil.writeSaveInt(338, 1);
        GameUtil.writeSaveInt(7700, 32);
        // The copy is taken before finish, which must write the save as one record.
        byte[] saved = GameUtil.saveData.clone();
        game.finish();
        assertEquals(1, RecordStore.open("CrabVolley", false).size());

        // A blank 58-byte array proves the new driver reloads from the store. Persisting again
        // must replace record 1, not add a second.
        GameUtil.saveData = new byte[58];
        game = new GameDriver();
        assertArrayEquals(saved, GameUtil.saveData);
        GameUtil.persistSave();
        assertEquals(1, RecordStore.open("CrabVolley", false).size());
    }

    private static Vector<?> slots() {
        return (Vector<?>) GameDriver.get(GameUtil.class, "soundSlots");
    }

    @Test
    public void soundsQueueOncePerClockStartInPruneSoundsStaySilentWhenOffAndGiveWayByPriority() {
        game = new GameDriver();
        // as a phone has it for an app that targets 24 or later, where no file may be world-readable
        MainActivity.instance.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        // A fresh start asks for the language (state 44) and then shows a Yes choice in state 3
        // before the splash.
        game.show(44, "English");
        game.tap("English");
        game.show(3, "Yes");
        game.tap("Yes");
        // the splash's sound is queued on entry and started by the loop's pruneSounds
        assertTrue(game.until(() -> slots().size() == 1 && ((Object[]) slots().get(0))[2] != null, 3000));
        Object[] splash = (Object[]) slots().get(0);
        assertEquals(1, splash[0]);
        assertTrue(((SoundPlayer) splash[2]).isPlaying());

        game.hold();
        // With the game held and the slots cleared, the same sound twice at one clock value is
        // queued once.
        GameUtil.stopAllSounds();
        GameUtil.playSound(8);
        GameUtil.playSound(8);
        assertEquals(1, slots().size());
        // Each clock tick lets sound 8 queue again, with sound 4 at tick 5, filling the cap of ten
        // slots.
        for (int i = 1; i < 10; i++) {
            GameUtil.clock++;
            GameUtil.playSound(i == 5 ? 4 : 8);
        }
        assertEquals(10, slots().size());
        // At the cap, sound 1 adds nothing, while sound 2 takes the last slot and sound 4 is the
        // one dropped.
        GameUtil.playSound(1);
        assertEquals(10, slots().size());
        GameUtil.playSound(2);
        assertEquals(10, slots().size());
        assertEquals(2, ((Object[]) slots().get(9))[0]);
        assertTrue(slots().stream().noneMatch(slot -> (int) ((Object[]) slot)[0] == 4));

        GameUtil.stopAllSounds();
        // Save byte 0 at 1 means sound off, so nothing is queued.
        GameUtil.saveData[0] = 1;
        GameUtil.playSound(8);
        assertEquals(0, slots().size());
    }

    @Test
    public void menusPutTheStandInBannerWhereAdStateAsksAndAMatchRemovesIt() {
        game = new GameDriver();
        game.toMainMenu();
        // In menus the banner sits in the root layout, visible, at the bottom left.
        assertTrue(game.until(() -> MainActivity.adView != null && MainActivity.adView.getParent() != null, 3000));
        assertTrue(MainActivity.adView instanceof AdMarvelView);
        assertSame(MainActivity.rootLayout, MainActivity.adView.getParent());
        assertEquals(View.VISIBLE, MainActivity.adView.getVisibility());
        int[] rules = ((RelativeLayout.LayoutParams) MainActivity.adView.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);

        game.tap("Play");
        game.show(4, "Challenge");
        game.tap("Challenge");
        // Starting a challenge detaches the banner and makes it invisible.
        assertTrue(game.until(() -> GameUtil.state == 5 && MainActivity.adView.getParent() == null, 3000));
        assertEquals(View.INVISIBLE, MainActivity.adView.getVisibility());

        game.tap(300, 8); // the Menu button
        // The in-game menu attaches it again at the top centre, and Continue detaches it.
        assertTrue(game.until(() -> MainActivity.adView.getParent() != null, 3000));
        rules = ((RelativeLayout.LayoutParams) MainActivity.adView.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rules[RelativeLayout.CENTER_HORIZONTAL] != 0);
        game.show(5, "Continue");
        game.tap("Continue");
        assertTrue(game.until(() -> MainActivity.adView.getParent() == null, 3000));
    }
}
