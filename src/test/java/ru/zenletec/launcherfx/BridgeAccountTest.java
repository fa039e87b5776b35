package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BridgeAccountTest {

    private BridgeHarness h;

    @BeforeEach
    void start() throws Exception {
        h = new BridgeHarness();
    }

    @AfterEach
    void stop() {
        h.close();
    }

    @Test
    void loginLogoutAndRefusedNick() throws Exception {
        assertTrue(h.failure("getProfileInfo").contains("Не авторизован"));
        h.call("bootstrap");
        assertFalse(h.failure("login", "nick", "").isBlank());
        JsonObject login = h.call("login", "nick", "Steve");
        assertEquals("Steve", login.get("nick").getAsString());
        assertEquals("Steve", h.call("getSavedNick").get("nick").getAsString());
        assertEquals(1, h.call("getOnlineCount").get("count").getAsInt());
        h.call("logout");
        assertTrue(h.call("getSavedNick").get("nick").isJsonNull());
        assertTrue(h.failure("getSkinLibrary").contains("Не авторизован"));
    }

    @Test
    void selectedProfileIsWhatGetProfileShows() throws Exception {
        var profiles = h.call("listProfiles").getAsJsonArray("profiles");
        assertTrue(profiles.size() >= 2);
        assertEquals("Fabric 26.2", h.call("getProfile").get("title").getAsString());
        String other = profiles.get(1).getAsJsonObject().get("title").getAsString();
        h.call("selectProfile", "title", other);
        JsonObject profile = h.call("getProfile");
        assertEquals(other, profile.get("title").getAsString());
        assertFalse(profile.get("gameRunning").getAsBoolean());
        assertTrue(h.call("ping").get("ok").getAsBoolean());
    }

    @Test
    void hubAndProfileData() throws Exception {
        h.login("Griefer_42");
        assertEquals("Griefer_42", h.call("getOnlinePlayers").getAsJsonArray("players")
                .get(0).getAsJsonObject().get("nick").getAsString());
        assertFalse(h.call("getNews").getAsJsonArray("news").isEmpty());
        JsonObject info = h.call("getProfileInfo");
        assertEquals("player", info.get("role").getAsString());
        assertTrue(info.get("online").getAsBoolean());
        assertEquals("ban", h.call("getPunishments").getAsJsonArray("punishments")
                .get(0).getAsJsonObject().get("type").getAsString());
        assertNull(ProfileApi.fetchInfo("Nobody_Here"));
    }
}
