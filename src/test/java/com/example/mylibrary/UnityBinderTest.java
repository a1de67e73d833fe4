/*
 * Robolectric tests that drive UnityBinder as Unity and Android would: a plain Activity stands in
 * for the game, and each UnityBinder call starts MainActivity, which may open a gallery or
 * purchase screen whose answer the test delivers with receiveResult. Assertions read
 * UnityPlayer.messages, the static record of every UnitySendMessage, and check that MainActivity
 * finishes. The static list and UnityBinder.mStoreUrl are shared by all tests.
 */
package com.example.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.IabHelper;
import com.example.store.StoreServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UnityBinderTest {

    /**
     * InitPlugin always sends this message first, so every expected message list begins with it.
     */
    private static final String INIT = "PluginManager.OnInitPlugins(SUCCESS!)";

    private Activity game;
    private MainActivity initActivity;

    @Before
    public void initPlugin() {
        // The list is static and outlives each test, so without this clear the expected lists
        // would also hold earlier tests' messages.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBinder.InitPlugin(game);
        // This must come after InitPlugin, because the intent it uses is the one InitPlugin
        // started from the game.
        initActivity = startMainActivity();
    }

    // Android starts the MainActivity that UnityBinder asked for.
    private MainActivity startMainActivity() {
        // getNextStartedActivity takes the oldest intent not yet read, and building MainActivity
        // from it passes on the extras UnityBinder set.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    // Runs an InApp call and answers the purchase screen with RESULT_OK; false when no purchase screen opened.
    private boolean buy(Runnable call, boolean paid) {
        call.run();
        MainActivity main = startMainActivity();
        // Reading from the game's shadow also yields the screen that MainActivity started, as this
        // line relies on.
        Intent screen = shadowOf(game).getNextStartedActivity();
        if (screen == null) {
            // No screen means MainActivity bought nothing, as when an owned item is consumed
            // instead.
            return false;
        }
        assertEquals(IabHelper.ACTION_PURCHASE, screen.getAction());
        if (paid) {
            // This must come before receiveResult, because the billing helper reads the flag and
            // resets it there; RESULT_OK alone counts as unpaid.
            IabHelper.payNextPurchase();
        }
        shadowOf(main).receiveResult(screen, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        return true;
    }

    @Test
    public void initPluginSendsSuccessAndFinishes() {
        assertEquals(List.of(INIT), UnityPlayer.messages);
        assertTrue(initActivity.isFinishing());
    }

    @Test
    public void appVersionIsTheManifestsVersionName() {
        assertEquals("1.0", UnityBinder.getAppVersion());
    }

    @Test
    public void marketVersionComesFromTheStorePage() throws Exception {
        // This server knows this package, so the page carries "2.3.4".
        StoreServer store = new StoreServer(Map.of("com.example.mylibrary", "2.3.4"));
        UnityBinder.mStoreUrl = store.detailsUrl();
        assertEquals("2.3.4", UnityBinder.getMarketVersionFast());
        store.stop();

        // This server answers this package with 404, which gives null.
        StoreServer other = new StoreServer(Map.of("com.example.other", "9.9"));
        UnityBinder.mStoreUrl = other.detailsUrl();
        assertNull(UnityBinder.getMarketVersionFast());
        other.stop();

        // Both servers are stopped, so no page can be fetched and "0.0.0" comes back.
        assertEquals("0.0.0", UnityBinder.getMarketVersionFast());
    }

    // Runs OpenGallery and answers the gallery with the image picked.
    private void pick(Uri image) {
        UnityBinder.OpenGallery();
        MainActivity main = startMainActivity();
        Intent pick = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertTrue(main.isFinishing());
    }

    @Test
    public void openGallerySendsThePickedImagesPath() {
        // With "media" as its authority, MediaProvider answers with a _data column whose value is
        // built from the last segment, 7, which gives /storage/emulated/0/DCIM/IMG_7.jpg.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        pick(Uri.parse("content://media/external/images/media/7"));

        String path = "/storage/emulated/0/DCIM/IMG_7.jpg";
        assertEquals(List.of(INIT, "EdithPlugins.OnImageResult(" + path + ")"), UnityPlayer.messages);
        // The same path is also shown as a toast.
        assertEquals(path, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesWithoutAMediaPathAreSentAsTheyWerePicked() {
        // A file URI needs no provider, so its path is sent as it is.
        pick(Uri.fromFile(new File("/sdcard/Pictures/a.jpg")));
        // Under "downloads" the provider has only _display_name, so with no _data the whole URI is
        // sent unchanged.
        Robolectric.setupContentProvider(MediaProvider.class, "downloads");
        pick(Uri.parse("content://downloads/public_downloads/7"));

        assertEquals(List.of(INIT, "EdithPlugins.OnImageResult(/sdcard/Pictures/a.jpg)",
                "EdithPlugins.OnImageResult(content://downloads/public_downloads/7)"), UnityPlayer.messages);
    }

    @Test
    public void cancelledPickSendsNothingAndFinishes() {
        UnityBinder.OpenGallery();
        MainActivity main = startMainActivity();
        // A cancelled pick has no data intent, hence null.
        shadowOf(main).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertEquals(List.of(INIT), UnityPlayer.messages);
        assertTrue(main.isFinishing());
    }

    @Test
    public void unpaidPurchaseSendsNoHint() {
        // buy returns true because the purchase screen opened, but an unpaid answer sends no hint.
        assertTrue(buy(UnityBinder::InApp04, false));
        assertEquals(List.of(INIT), UnityPlayer.messages);
    }

    @Test
    public void paidRemoveAdsStaysOwnedUntilTheNextInApp01ConsumesIt() {
        // After the paid purchase, In01 stays owned in the billing helper's preferences.
        assertTrue(buy(UnityBinder::InApp01, true));
        assertEquals(List.of(INIT, "PluginManager.InAppPlusHint(In01)"), UnityPlayer.messages);

        // Owned In01 is consumed instead, so no purchase screen opens.
        assertTrue("owned, so consumed instead of bought", !buy(UnityBinder::InApp01, false));
        assertTrue("consumed, so bought again", buy(UnityBinder::InApp01, false));
    }

    @Test
    public void paidHintsAreConsumed() {
        // In03 is consumed right after the purchase, so the next call opens the screen again.
        assertTrue(buy(UnityBinder::InApp03, true));
        assertEquals(List.of(INIT, "PluginManager.InAppPlusHint(In03)"), UnityPlayer.messages);

        assertTrue("consumed, so bought again", buy(UnityBinder::InApp03, false));
    }

    @Test
    public void inAppTestBuysRemoveAds() {
        // InAppTest buys the same item as InApp01, as its In01 hint shows.
        assertTrue(buy(UnityBinder::InAppTest, true));
        assertEquals(List.of(INIT, "PluginManager.InAppPlusHint(In01)"), UnityPlayer.messages);
    }
}
