// Stand-in for the app's API server, book paths: the chapter list and the chapter files of the
// sample book stubs/data/book/sample.txt (its first line is the book's name; a line starting with
// "## " starts a chapter and names it). Each chapter file is built at request time from the text,
// in the lwby layout that LwbyBookParser reads; the book's last chapter comes as a plain gzip
// stream instead, which the reader reads with GzipBookParser.
//
// lwby layout, numbers little-endian:
//   "lwby" | int32 version (1) | int64 n | n bytes UTF-8 JSON {"bookId","chapterNum","chapterName"}
//   | int64 character count | int64 gzip length | gzip stream of the text in UTF-16LE
package com.welvodor.stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class BookRoutes {

    private BookRoutes() {
    }

    static void register(StubServer s) {
        s.route("/api/book/chapterList", BookRoutes::chapterList);
        s.route("/api/book/chapter", BookRoutes::chapter);
    }

    /** data: {bookName, chapters: [{chapterNum, chapterName}]}, numbered from 1. */
    private static StubServer.Response chapterList(StubServer.Request r) throws Exception {
        if (isEmpty(r.param("bookId"))) {
            return StubServer.Response.fail(101, "bookId missing");
        }
        List<String[]> chapters = new ArrayList<>();
        String bookName = readBook(chapters);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < chapters.size(); i++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("chapterNum", i + 1);
            item.put("chapterName", chapters.get(i)[0]);
            list.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bookName", bookName);
        data.put("chapters", list);
        return StubServer.Response.ok(data);
    }

    private static StubServer.Response chapter(StubServer.Request r) throws Exception {
        List<String[]> chapters = new ArrayList<>();
        readBook(chapters);
        int num;
        try {
            num = Integer.parseInt(r.param("chapterNum"));
        } catch (NumberFormatException e) {
            num = 0;
        }
        if (!"/api/book/chapter".equals(r.path) || isEmpty(r.param("bookId")) || num < 1 || num > chapters.size()) {
            return StubServer.Response.raw(404, "text/plain", "no such chapter".getBytes(StandardCharsets.UTF_8));
        }
        String name = chapters.get(num - 1)[0];
        String text = chapters.get(num - 1)[1];
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text.getBytes(StandardCharsets.UTF_16LE));
        }
        if (num == chapters.size()) {
            return StubServer.Response.raw(200, "application/gzip", gz.toByteArray());
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("bookId", r.param("bookId"));
        info.put("chapterNum", num);
        info.put("chapterName", name);
        byte[] infoBytes = StubServer.GSON.toJson(info).getBytes(StandardCharsets.UTF_8);
        ByteBuffer file = ByteBuffer.allocate(4 + 4 + 8 + infoBytes.length + 8 + 8 + gz.size()).order(ByteOrder.LITTLE_ENDIAN);
        file.put("lwby".getBytes(StandardCharsets.US_ASCII)).putInt(1).putLong(infoBytes.length).put(infoBytes);
        file.putLong(text.length()).putLong(gz.size()).put(gz.toByteArray());
        return StubServer.Response.raw(200, "application/octet-stream", file.array());
    }

    /** Fills chapters with {name, text} pairs and returns the book's name. */
    public static String readBook(List<String[]> chapters) throws Exception {
        List<String> lines = Files.readAllLines(StubServer.dataFile("book/sample.txt").toPath(), StandardCharsets.UTF_8);
        StringBuilder text = null;
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("## ")) {
                text = new StringBuilder();
                chapters.add(new String[]{line.substring(3).trim(), null});
            } else if (text != null && !line.trim().isEmpty()) {
                text.append(line.trim()).append('\n');
            }
            if (text != null) {
                chapters.get(chapters.size() - 1)[1] = text.toString();
            }
        }
        return lines.get(0).trim();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
