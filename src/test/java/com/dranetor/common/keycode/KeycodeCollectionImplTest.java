/*
 * Works one collection through refused adds, lookups it cannot answer, and Save and Load against
 * files in a temporary folder. Files are written and read as ISO-8859-1 text, so expected contents
 * compare character for character. Each Save result shows how the product line is escaped,
 * replaced or appended.
 */
package com.dranetor.common.keycode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every key here is one that the checks refuse: no keycode that passes them is made.
 */
public class KeycodeCollectionImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final KeycodeCollectionImpl collection = new KeycodeCollectionImpl();

    private String write(String text) throws IOException {
        final File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void refusedKeysAreNotAdded() throws KeycodeException {
        assertThrows(KeycodeException.InvalidKeycode.class, () -> collection.AddKeycode(null));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> collection.AddKeycode(""));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> collection.AddKeycode(KeyDecoderV2ImplTest.WRONG_CHECKSUM));
        assertThrows(KeycodeException.InvalidKeycode.class, () -> collection.AddKeycode(KeyDecoderV2ImplTest.WRONG_CHECKSUM, 20261217));
        assertThrows(KeycodeException.UnsupportedFormat.class, () -> collection.SetKeycode("12345-678"));
        assertTrue(collection.GetKeys().isEmpty());
    }

    @Test
    public void askingForWhatIsNotHeld() {
        assertThrows(KeycodeException.InvalidKeycode.class, () -> collection.DaysRemaining("CG208-B0000000-10000001"));
        assertThrows(KeycodeException.PropertyNotFound.class, () -> collection.GetProperty("BOE.CALUsers", 1));
        assertThrows(UnsupportedOperationException.class, () -> collection.Save("keys.properties"));
    }

    @Test
    public void saveKeepsOtherLinesAndReplacesTheProductLine() throws Exception {
        // The collection is empty, so Save rewrites the product's line with an empty value and
        // leaves the comment and the other product's line as they were.
        final String file = write("# keys\nother=A:1;\nmy\\ product=CG208-B0000000-10000001:20261217;\n");
        collection.Save(file, "my product");
        assertEquals("# keys\nother=A:1;\nmy\\ product=\n", read(file));

        collection.Save(file, "new\tone");
        // A product not yet in the file is appended as a new line, with its tab escaped as \t the
        // way properties keys are.
        assertEquals("# keys\nother=A:1;\nmy\\ product=\nnew\\tone=\n", read(file));

        final String missing = new File(folder.getRoot(), "new.properties").getPath();
        // A file that does not exist is created holding only the product line.
        collection.Save(missing, "p");
        assertEquals("p=\n", read(missing));

        // The temporary folder itself is a directory, so writing to it fails and the IOException
        // becomes the cause.
        final KeycodeException.SaveFailed failed = assertThrows(KeycodeException.SaveFailed.class,
            () -> collection.Save(folder.getRoot().getPath(), "p"));
        assertTrue(failed.getCause() instanceof IOException);
    }

    @Test
    public void loadSkipsEntriesItCannotUseAndFailsWithoutTheProduct() throws Exception {
        // Each entry that is junk, refused or has an unreadable date is skipped without throwing,
        // so nothing is loaded.
        collection.Load(write("my\\ product=junk;CG208B00000000100000000:20261217;"
            + KeyDecoderV2ImplTest.WRONG_CHECKSUM + ":notadate;\n"), "my product");
        assertTrue(collection.GetKeys().isEmpty());

        final KeycodeException.LoadFailed missing = assertThrows(KeycodeException.LoadFailed.class,
            () -> collection.Load(new File(folder.getRoot(), "absent").getPath(), "p"));
        // An absent file gives LoadFailed with the IOException as its cause.
        assertTrue(missing.getCause() instanceof IOException);
        assertThrows(KeycodeException.LoadFailed.class, () -> collection.Load(write("other=A:1;\n"), "p"));
        // A product line with no entries fails, unlike the first load, whose entries were all
        // skipped without failing.
        assertThrows(KeycodeException.LoadFailed.class, () -> collection.Load(write("p=\n"), "p"));
    }
}
