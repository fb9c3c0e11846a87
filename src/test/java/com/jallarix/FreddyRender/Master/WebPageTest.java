/*
 * Starts a master and fetches its web page over plain HTTP. The checks cover the root, an unknown
 * path that gets the same page, the favicon served as the image file from res/ember, and a file
 * fetched with a query string appended.
 */
package com.jallarix.FreddyRender.Master;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jallarix.FreddyRender.Farm;

import org.junit.jupiter.api.Test;

/** The master's web page, served from res/ember */
class WebPageTest {

    @Test
    void PageAnswersTheRootAndUnknownPathsAndTheFavicon() throws Exception {
        int port = Farm.StartMaster(Farm.TempDir());
        Farm.Reply root = Farm.CallPath(port, "GET", "/", null);
        assertEquals(200, root.code());
        assertTrue(root.Body().contains("<title>Freddy Render</title>"));
        // An unknown path answers 200 with the root page itself.
        Farm.Reply unknown = Farm.CallPath(port, "GET", "/jobs/3", null);
        assertEquals(200, unknown.code());
        assertEquals(root.Body(), unknown.Body());

        // The favicon must be byte for byte the image bundled at res/ember/img/freddy.jpg.
        byte[] image = WebPageTest.class.getResourceAsStream("/res/ember/img/freddy.jpg").readAllBytes();
        Farm.Reply icon = Farm.CallPath(port, "GET", "/favicon.ico", null);
        assertEquals(200, icon.code());
        assertArrayEquals(image, icon.bytes());
        // A query string, as a cache buster, doesn't hide the file
        assertArrayEquals(image, Farm.CallPath(port, "GET", "/img/freddy.jpg?v=2", null).bytes());
    }
}
