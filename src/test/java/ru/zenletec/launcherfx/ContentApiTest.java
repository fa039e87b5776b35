package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ContentApiTest {

    @Test
    void catalogSubmitAndSearch() throws Exception {
        try (BridgeHarness h = new BridgeHarness()) {
            int before = ContentApi.fetchCatalog().size();
            assertTrue(before > 0);
            int id = ContentApi.submit("Steve", "https://example.org/mod", "Нужен", true);
            ContentApi.CatalogEntry mine = ContentApi.fetchMine("Steve").get(0);
            assertEquals(id, mine.id);
            assertEquals("pending", mine.status);
            assertTrue(mine.requestedOnlyForSelf);
            assertEquals(before, ContentApi.fetchCatalog().size());
            assertTrue(ContentApi.fetchMine("Alex").isEmpty());
            assertThrows(IllegalStateException.class, () -> ContentApi.submit("Steve", "", "", false));

            assertEquals("sodium", ContentApi.search("mod", "sodium").get(0).slug);
            assertTrue(ContentApi.search("mod", "no-such-thing").isEmpty());
            assertEquals("Sodium", ContentApi.fetchProject("sodium").title);
            assertNull(ContentApi.fetchProject("no-such-thing"));
        }
    }
}
