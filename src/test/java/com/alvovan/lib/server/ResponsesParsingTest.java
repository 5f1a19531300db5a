/*
 * Parses hand-written JSON with a plain Gson into NewsResponse and StickersPackResponse, then
 * reads the fields the way NewsCenter and the stickers request use them. Each news item gets its
 * date from parseData, which is called per item as the feed's reader does. A pack response's
 * status is checked before its list is read.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.responses.StickersPackResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ResponsesParsingTest {

    @Test
    public void newsAndStickerPacksParseAsTheirReadersUseThem() {
        // as NewsCenter.getNewsJSON parses the feed and dates each item
        NewsResponse news = new Gson().fromJson("{\"data\": ["
                + "{\"pub_date\": \"2024-06-01T10:30:00\", \"urgent\": true, \"url\": \"https://www.kidsplay.example/store/news/2/\"},"
                + "{\"pub_date\": \"soon\", \"urgent\": false, \"url\": \"https://www.kidsplay.example/store/news/3/\"}]}", NewsResponse.class);
        // Gson fills only the JSON fields; formattedDate stays unset until parseData reads
        // pub_date.
        for (NewsResponse.New item : news.data) {
            news.parseData(item);
        }
        assertEquals(2, news.data.size());
        assertTrue(news.data.get(0).urgent);
        assertEquals("https://www.kidsplay.example/store/news/2/", news.data.get(0).url);
        // Calendar reads the date in the default time zone. pub_date carries no zone, so its hour
        // and minute are expected exactly as written.
        Calendar date = Calendar.getInstance();
        date.setTime(news.data.get(0).formattedDate);
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, date.get(Calendar.MONTH));
        assertEquals(10, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, date.get(Calendar.MINUTE));
        // Even the unreadable pub_date "soon" leaves a non-null formattedDate.
        assertNotNull(news.data.get(1).formattedDate); // NewsCenter compares every item's date

        // as RequestsManager.getStickersPackRequest gets them (GsonRequest parses with a plain Gson)
        StickersPackResponse packs = new Gson().fromJson("{\"result\": \"success\", \"data\": ["
                + "{\"pk\": 2, \"is_free\": false, \"apple_product_id\": \"it.alvovan.stickers.backgrounds\","
                + " \"thumbnail\": \"https://www.kidsplay.example/media/stickers/pack_backgrounds.png\","
                + " \"stickers\": [{\"id\": 21, \"name\": \"Sea\", \"type\": 1, \"sprite\": \"https://www.kidsplay.example/media/stickers/sea.png\"}]}]}",
                StickersPackResponse.class);
        // A result of "success" makes the check pass, and only then is the pack list read.
        assertTrue(packs.checkResponseAndHandleStatus());
        StickerPack pack = packs.getStickerPackList().get(0);
        // The snake_case keys pk, is_free and apple_product_id map onto the pack's getters.
        assertEquals(2, pack.getPk());
        assertFalse(pack.isFree());
        assertEquals("it.alvovan.stickers.backgrounds", pack.getAppleProductId());
        assertEquals("https://www.kidsplay.example/media/stickers/pack_backgrounds.png", pack.getThumbnail());
        assertEquals("Sea", pack.getStickerList().get(0).getName());
        assertEquals(21, pack.getStickerList().get(0).getId());
    }
}
