package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LauncherSettingsTest {

    @BeforeEach
    void clean() {
        LauncherSettings.resetAll();
        DeviceKeyStore.reset();
    }

    @Test
    void defaultsAndRoundTrips() {
        assertEquals(4096, LauncherSettings.getRamMb());
        assertTrue(LauncherSettings.isCloseAfterLaunch());
        assertFalse(LauncherSettings.isMinimizeAfterLaunch());
        assertFalse(LauncherSettings.hasUiScale());
        assertNull(LauncherSettings.getSavedNick());
        assertEquals("Fabric 26.2", LauncherSettings.getSelectedProfileTitle("Fabric 26.2"));

        LauncherSettings.setRamMb(6144);
        LauncherSettings.setUiScale(0.75);
        LauncherSettings.setCloseAfterLaunch(false);
        LauncherSettings.setSavedNick("Steve");
        LauncherSettings.setSelectedProfileTitle("Vanilla");
        assertEquals(6144, LauncherSettings.getRamMb());
        assertEquals(0.75, LauncherSettings.getUiScale());
        assertFalse(LauncherSettings.isCloseAfterLaunch());
        assertEquals("Steve", LauncherSettings.getSavedNick());
        assertEquals("Vanilla", LauncherSettings.getSelectedProfileTitle("Fabric 26.2"));

        LauncherSettings.clearSavedNick();
        assertNull(LauncherSettings.getSavedNick());
        LauncherSettings.resetAll();
        assertEquals(4096, LauncherSettings.getRamMb());
    }

    @Test
    void optionalSelectionNeverSavedDiffersFromEmpty() {
        assertNull(LauncherSettings.getOptionalNames("fabric"));
        LauncherSettings.setOptionalNames("fabric", Set.of());
        assertEquals(Set.of(), LauncherSettings.getOptionalNames("fabric"));
        LauncherSettings.setOptionalNames("fabric", Set.of("Minimap", "Shaders"));
        assertEquals(Set.of("Minimap", "Shaders"), LauncherSettings.getOptionalNames("fabric"));
        assertNull(LauncherSettings.getOptionalNames("vanilla"));
    }

    @Test
    void deviceKeyKeptAcrossCallsAndDroppedByReset() throws Exception {
        byte[] first = DeviceKeyStore.getOrCreate();
        assertEquals(32, first.length);
        assertArrayEquals(first, DeviceKeyStore.getOrCreate());
        DeviceKeyStore.reset();
        assertFalse(java.util.Arrays.equals(first, DeviceKeyStore.getOrCreate()));
    }
}
