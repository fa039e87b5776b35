package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class BridgeSkinTest {

    private static String png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void uploadApplyAndManageLibrary() throws Exception {
        try (BridgeHarness h = new BridgeHarness()) {
            h.login("jeb_");
            JsonObject uploaded = h.call("uploadSkin", "pngBase64", png(), "slim", true, "label", "Мой");
            assertEquals("done", uploaded.get("status").getAsString());
            String url = uploaded.get("skinUrl").getAsString();
            assertEquals(url, h.call("getRealSkin").get("skinUrl").getAsString());
            assertEquals(url, h.call("getPlayersCache", "nicks", new String[]{"jeb_"})
                    .getAsJsonArray("players").get(0).getAsJsonObject().get("skinUrl").getAsString());

            long id = h.call("getSkinLibrary").getAsJsonArray("entries").get(0).getAsJsonObject().get("id").getAsLong();
            assertTrue(h.call("renameLibrarySkin", "skinLibraryId", id, "label", "Новый").get("ok").getAsBoolean());
            assertTrue(h.call("toggleFavoriteLibrarySkin", "skinLibraryId", id).get("favorite").getAsBoolean());
            JsonObject entry = h.call("getSkinLibrary").getAsJsonArray("entries").get(0).getAsJsonObject();
            assertEquals("Новый", entry.get("label").getAsString());

            assertEquals("done", h.call("saveLicenseSkin").get("status").getAsString());
            JsonObject reset = h.call("resetToLicenseSkin");
            assertEquals("done", reset.get("status").getAsString());
            assertEquals(h.call("getMojangSkin", "nick", "jeb_").get("skinUrl").getAsString(), reset.get("skinUrl").getAsString());
            assertEquals(url, h.call("applyLibrarySkin", "skinLibraryId", id).get("skinUrl").getAsString());
            assertFalse(h.call("getMojangSkin", "nick", "Nobody_Here").get("found").getAsBoolean());

            assertTrue(h.call("deleteLibrarySkin", "skinLibraryId", id).get("ok").getAsBoolean());
            assertFalse(h.call("deleteLibrarySkin", "skinLibraryId", id).get("ok").getAsBoolean());
        }
    }

    @Test
    void libraryLimitAndUnlicensedReset() throws Exception {
        try (BridgeHarness h = new BridgeHarness()) {
            h.login("Steve");
            String png = png();
            for (int i = 0; i < 19; i++) h.call("uploadSkin", "pngBase64", png, "slim", false, "label", "s" + i);
            assertTrue(h.call("uploadSkin", "pngBase64", png, "slim", false, "label", "s19")
                    .get("error").getAsString().contains("лимит"));
            assertEquals("error", h.call("resetToLicenseSkin").get("status").getAsString());
        }
    }

    @Test
    void pluginDownRequestIsSavedAndAppliedLater() throws Exception {
        try (BridgeHarness h = new BridgeHarness("--no-plugin")) {
            h.login("Steve");
            assertFalse(h.call("getOnlineCount").get("pluginAlive").getAsBoolean());
            JsonObject saved = h.call("uploadSkin", "pngBase64", png(), "slim", false, "label", "Позже");
            assertTrue(saved.get("error").getAsString().contains("заявка сохранена"));
            h.server.setPluginAlive(true);
            String url = h.call("getSkinLibrary").getAsJsonArray("entries").get(0).getAsJsonObject().get("skinUrl").getAsString();
            assertEquals(url, h.call("getRealSkin").get("skinUrl").getAsString());
        }
    }
}
