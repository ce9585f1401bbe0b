/*
 * Tests both BookParser formats against the same 29-char text. LwbyBookParser reads a header plus
 * gzip body built by lwby(), and GzipBookParser reads plain gzip. Each read reopens the parser
 * with a chunk size, an offset and a read mode (0 reads forward from the offset, 1 reads backward
 * from it), then calls loadChapters and joins the CharElement texts. Further tests cover a
 * corrupted lwby magic and an empty chapter.
 */
package com.welvodor.breader.bookview.view.bookView.parser.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.welvodor.breader.bookview.view.bookView.parser.element.CharElement;
import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;
import com.welvodor.breader.bookview.view.bookView.parser.exception.BufferException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BookParserTest {
    /** 29 chars: CJK, Latin, punctuation, a CR (read as a space) and a newline. */
    private static final String TEXT = "第一章说：“Hello, world!”\r\n海边的小书店。";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lwbyReadsForwardAndBackwardChunksOfUtf16LeText() throws Exception {
        assertChunks(write("c.lwby", lwby(TEXT)), new LwbyBookParser());
    }

    @Test
    public void gzipReadsTheSameChunksCountingDecompressedChars() throws Exception {
        assertChunks(write("c.gz", gzip(TEXT)), new GzipBookParser());
    }

    private void assertChunks(String path, BookParser parser) throws Exception {
        // The parser hands a CR back as a space, so the expected text replaces it.
        String expected = TEXT.replace('\r', ' ');
        // Opened only to measure: the size is the text length in chars (29), not in bytes.
        parser.open(path, 0, 0, 0);
        assertEquals(TEXT.length(), parser.computeChapterSize());
        // forward from an offset, and the short last chunk
        assertEquals(expected.substring(3, 11), read(parser, path, 8, 3, 0));
        // From 22, only 7 chars remain (22 to 28), so the chunk comes back short.
        assertEquals(expected.substring(22), read(parser, path, 8, 22, 0));
        // backward: the chunk ending before the offset, the last chunk from offset 0, the head
        assertEquals(expected.substring(12, 20), read(parser, path, 8, 20, 1));
        // Backward from offset 0, the parser reads the chapter's last 8 chars, indices 21 to 28.
        assertEquals(expected.substring(TEXT.length() - 8), read(parser, path, 8, 0, 1));
        // Backward from 5, only 5 chars precede it, so the chunk is indices 0 to 4.
        assertEquals(expected.substring(0, 5), read(parser, path, 8, 5, 1));
        // A chunk larger than the chapter returns the whole text.
        assertEquals(expected, read(parser, path, 100, 0, 1));
    }

    @Test
    public void lwbyWithAWrongMagicDeletesTheFileAndFails() throws Exception {
        byte[] bytes = lwby(TEXT);
        // Only the first magic byte is changed; the rest of the header stays valid.
        bytes[0] = 'x';
        for (int readMode = 0; readMode <= 1; readMode++) {
            String path = write("bad" + readMode, bytes);
            LwbyBookParser parser = new LwbyBookParser();
            parser.open(path, 8, 0, readMode);
            // The failure code is 2 for a forward read and 0 for a backward one, and in both cases
            // the file is deleted.
            assertFails(parser, readMode == 0 ? 2 : 0);
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void anEmptyChapterFails() throws Exception {
        LwbyBookParser lwby = new LwbyBookParser();
        lwby.open(write("empty.lwby", lwby("")), 8, 0, 1);
        // An empty lwby chapter read backward fails with code 0, while the gzip parser returns
        // null instead of throwing.
        assertFails(lwby, 0);

        GzipBookParser gzip = new GzipBookParser();
        gzip.open(write("empty.gz", gzip("")), 8, 0, 0);
        assertNull(gzip.loadChapters());
    }

    private static void assertFails(LwbyBookParser parser, int code) throws Exception {
        try {
            parser.loadChapters();
            fail("no BufferException");
        } catch (BufferException e) {
            assertEquals(code, e.getCode());
        }
    }

    private static String read(BookParser parser, String path, int chunk, int offset, int readMode) throws Exception {
        parser.open(path, chunk, offset, readMode);
        StringBuilder sb = new StringBuilder();
        for (LayoutBlock block : parser.loadChapters()) {
            // Every block is cast to CharElement, so any other block type would make the read
            // throw.
            sb.append(((CharElement) block).getText());
        }
        return sb.toString();
    }

    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        return out.toByteArray();
    }

    /** The stub server's layout: magic, version, info length + info, char count, gzip length, gzip. */
    private static byte[] lwby(String text) throws Exception {
        byte[] info = "{\"chapterNum\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] gz = gzip(text);
        // The 32 fixed bytes are 4 of magic, a 4-byte version, and three 8-byte longs for the info
        // length, the char count and the gzip length, all little-endian. The char count is
        // text.length(), in UTF-16 units.
        return ByteBuffer.allocate(32 + info.length + gz.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("lwby".getBytes(StandardCharsets.US_ASCII)).putInt(1).putLong(info.length).put(info)
                .putLong(text.length()).putLong(gz.length).put(gz).array();
    }
}
