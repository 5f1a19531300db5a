/*
 * Round-trips a game folder through Compress.zipFileAtPath and Decompress.decompress. It builds a
 * folder holding a plist, a random photo and an empty file in nested folders, zips it, unpacks it,
 * and checks that the folder and each file's bytes come back, and that decompress returns false
 * for an archive that does not exist.
 */
package com.alvovan.lib.utils.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void zippedGameFolderUnzipsToTheSameFiles() throws Exception {
        File game = mTemp.newFolder("Zoo.gamebundle");
        byte[] photo = new byte[10000];
        // A fixed seed gives the same 10000 bytes on each run.
        new Random(5).nextBytes(photo);
        byte[] plist = "<plist><dict/></plist>".getBytes("UTF-8");
        new File(game, "photo0/question0").mkdirs();
        Files.write(new File(game, "albumModal.plist").toPath(), plist);
        Files.write(new File(game, "photo0/photo.jpg").toPath(), photo);
        // A zero-length file checks that empty entries survive the round trip.
        Files.write(new File(game, "photo0/question0/empty.aac").toPath(), new byte[0]);

        // as UploadCenter archives a game and ArchivedGame unpacks a downloaded one
        String archive = mTemp.getRoot() + File.separator + "AndroidGame.ttb";
        Compress.zipFileAtPath(game.getPath(), archive);
        String unpacked = archive + ".temp";
        assertTrue(Decompress.decompress(archive, unpacked));

        File[] top = new File(unpacked).listFiles();
        // The archive holds the folder itself as its one top entry, not just its contents.
        assertTrue(top.length == 1 && top[0].getName().equals("Zoo.gamebundle"));
        assertArrayEquals(plist, Files.readAllBytes(new File(top[0], "albumModal.plist").toPath()));
        assertArrayEquals(photo, Files.readAllBytes(new File(top[0], "photo0/photo.jpg").toPath()));
        assertTrue(new File(top[0], "photo0/question0/empty.aac").isFile());
        // A missing archive is expected to give false rather than an exception.
        assertFalse(Decompress.decompress(mTemp.getRoot() + File.separator + "missing.ttb", unpacked + "2"));
    }
}
