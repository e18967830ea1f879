/*
 * Builds binary data pages, solid-colour PNGs, silent MIDI files and bitmap fonts from line-based
 * text sources. Each source is parsed into a shared map of pages, each holding numbered modules of
 * items plus raw items at fixed offsets. PNG and MIDI lines are written at once, while font lines
 * are only queued. After every file is read, writePages encodes each page and resolves @name
 * references and aliases, so names from any file are visible. Fonts come last because their glyph
 * set is taken from the text tokens of every module item.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Build tool: writes the game's data pages, placeholder images and silent sounds from the
 * readable sources in src/main/pages (read in name order). Run by the build as
 * {@code java src/build/PageWriter.java <source dir> <output dir>}.
 *
 * <pre>
 * page N file            starts data page N, written to /file
 * module M               the items below belong to module M of the page
 * [S] [name:] values     an item at sub S (default: the sub after the last one)
 * [S] [name:] = other+K  sub S points K bytes into the item named other, on the same page
 * Every module's base is 0, so its table holds the page offsets of its items.
 * at OFFSET: values      raw bytes at a fixed offset of the page, before the modules
 * png N W H RRGGBB       writes /N.png, W by H pixels of one colour
 * midi NAME              writes /NAME, a silent MIDI file
 * font NAME W H RRGGBB   writes the bitmap font /NAME.png (one colour, W by H cells) and its
 *                        metrics /NAME.be, with a glyph for every character of every text
 * </pre>
 * A line that starts with white space goes on with the item above. Values: 12, -3 or 0x1F
 * (int), s:12 (short), b:12 (byte), "text" (zero-terminated), z:N (N zero bytes), @name or
 * @name+N (the int id of a named item, plus N). # starts a comment.
 */
public final class PageWriter {

    /**
     * A parsed item. offset stays -1 until writePages places it. An alias (aliasOf set) has no
     * tokens of its own; its table entry points aliasPlus bytes into the item it names.
     */
    static final class Item {
        int page, module, sub, offset = -1;
        String name, aliasOf;
        int aliasPlus;
        final List<String> tokens = new ArrayList<>();
    }

    static final class Page {
        int index;
        String file;
        /**
         * Module number to sub number to item. Both maps are sorted, so lastKey gives the table
         * sizes and iteration runs in ascending order.
         */
        final TreeMap<Integer, TreeMap<Integer, Item>> modules = new TreeMap<>();
        /**
         * Each entry is {Integer offset, Item} from an "at" line.
         */
        final List<Object[]> fixed = new ArrayList<>();
    }

    private final Map<Integer, Page> pages = new TreeMap<>();
    /**
     * Names are global across all pages and files, and read rejects a second use of one.
     */
    private final Map<String, Item> names = new LinkedHashMap<>();
    private final File out;
    /**
     * Each entry holds the name, cell width, cell height and hex colour strings of a font line.
     */
    private final List<String[]> fonts = new ArrayList<>();

    private PageWriter(File out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        File[] sources = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        // Sorting fixes the order in which files are read.
        Arrays.sort(sources);
        PageWriter writer = new PageWriter(new File(args[1]));
        // The output directory must exist before reading, because png and midi lines write their
        // files during read.
        writer.out.mkdirs();
        for (File source : sources)
            writer.read(source);
        // Pages are written only after all sources are read, so @name and alias lookups see every
        // defined name.
        writer.writePages();
        for (String[] font : writer.fonts)
            writer.writeFont(font[0], Integer.parseInt(font[1]), Integer.parseInt(font[2]), Integer.parseInt(font[3], 16));
    }

    private void read(File source) throws IOException {
        // Page, module and sub state is local to one file, so each source must open its own page
        // and module before its items.
        Page page = null;
        int module = -1, sub = -1;
        Item last = null;
        int lineNo = 0;
        for (String raw : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
            lineNo++;
            String where = source.getName() + ":" + lineNo;
            List<String> t = tokenize(stripComment(raw), where);
            if (t.isEmpty())
                continue;
            // Only a line with leading white space continues the previous item. An alias cannot be
            // continued because it keeps no tokens.
            if (Character.isWhitespace(raw.charAt(0))) {
                if (last == null || last.aliasOf != null)
                    throw new IOException(where + ": continuation without an item");
                addTokens(last, t);
                continue;
            }
            // Any non-continuation line clears last, so a continuation after a page, module, png,
            // font or midi line is rejected.
            last = null;
            String head = t.get(0);
            if (head.equals("page")) {
                int index = Integer.parseInt(t.get(1));
                // A repeated page number reopens the same Page, and the latest line's file name
                // replaces the earlier one.
                page = pages.computeIfAbsent(index, k -> new Page());
                page.index = index;
                page.file = t.get(2);
                module = -1;
            } else if (head.equals("module")) {
                module = Integer.parseInt(t.get(1));
                sub = -1;
                // sub restarts at -1 even when a module is reopened, so unbracketed items number
                // from 0 again and clash with existing subs.
                page.modules.computeIfAbsent(module, k -> new TreeMap<>());
            } else if (head.equals("at")) {
                Item fixed = new Item();
                fixed.page = page.index;
                addTokens(fixed, t.subList(2, t.size()));
                // head drops the colon of "OFFSET:". Integer.valueOf accepts only decimal here,
                // not 0x.
                page.fixed.add(new Object[] {Integer.valueOf(head(t.get(1))), fixed});
                last = fixed;
            } else if (head.equals("png")) {
                writePng(t.get(1), Integer.parseInt(t.get(2)), Integer.parseInt(t.get(3)), Integer.parseInt(t.get(4), 16));
            } else if (head.equals("font")) {
                fonts.add(t.subList(1, 5).toArray(new String[0]));
            } else if (head.equals("midi")) {
                writeMidi(t.get(1));
            } else {
                if (page == null || module < 0)
                    throw new IOException(where + ": item outside a module");
                Item item = new Item();
                int i = 0;
                // An explicit [S] moves the counter, so later unbracketed items follow it: "[5] a"
                // then "b" puts b at sub 6.
                if (t.get(0).matches("\\[\\d+\\]")) {
                    sub = Integer.parseInt(t.get(0).substring(1, t.get(0).length() - 1));
                    i++;
                } else {
                    sub++;
                }
                // The quote test keeps a text value from being taken as a name.
                if (i < t.size() && t.get(i).endsWith(":") && !t.get(i).startsWith("\"")) {
                    item.name = t.get(i).substring(0, t.get(i).length() - 1);
                    i++;
                }
                item.page = page.index;
                item.module = module;
                item.sub = sub;
                // Any tokens after the alias target are ignored. "= title+4" gives aliasOf "title"
                // and aliasPlus 4, with K read as decimal.
                if (i < t.size() && t.get(i).equals("=")) {
                    String target = t.get(i + 1);
                    int plus = target.indexOf('+');
                    item.aliasOf = plus < 0 ? target : target.substring(0, plus);
                    item.aliasPlus = plus < 0 ? 0 : Integer.parseInt(target.substring(plus + 1));
                } else {
                    addTokens(item, t.subList(i, t.size()));
                }
                // The map's previous value reveals a sub that is already taken in this module.
                if (page.modules.get(module).put(sub, item) != null)
                    throw new IOException(where + ": sub " + sub + " of module " + module + " is defined twice");
                if (item.name != null && names.put(item.name, item) != null)
                    throw new IOException(where + ": name " + item.name + " is defined twice");
                last = item;
            }
        }
    }

    private static String head(String token) {
        return token.endsWith(":") ? token.substring(0, token.length() - 1) : token;
    }

    private static void addTokens(Item item, List<String> tokens) {
        item.tokens.addAll(tokens);
    }

    /**
     * A '#' inside quotes is kept. A quote preceded by a backslash does not toggle the quoted
     * state.
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\'))
                quoted = !quoted;
            else if (c == '#' && !quoted)
                return line.substring(0, i);
        }
        return line;
    }

    /**
     * Splits on white space, but a quoted text stays one token with its quotes and spaces: `"a b"
     * 3` gives `"a b"` and `3`.
     */
    private static List<String> tokenize(String line, String where) throws IOException {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = i + 1;
                while (end < line.length() && (line.charAt(end) != '"' || line.charAt(end - 1) == '\\'))
                    end++;
                // The scan ran off the line without finding an unescaped closing quote.
                if (end >= line.length())
                    throw new IOException(where + ": unterminated text");
                tokens.add(line.substring(i, end + 1));
                i = end + 1;
            } else {
                int end = i;
                while (end < line.length() && !Character.isWhitespace(line.charAt(end)))
                    end++;
                tokens.add(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    static int id(Item item) {
        // Bit 31 is set, the page is shifted to bit 26, the module to bit 16, and the sub fills
        // the low bits. Page 1, module 2, sub 3 gives 0x84020003.
        return 0x80000000 | item.page << 26 | item.module << 16 | item.sub;
    }

    private byte[] encode(Item item) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String token : item.tokens) {
            if (token.startsWith("\"")) {
                // Only the escapes \n and \" are decoded. The text is written one byte per
                // character in ISO-8859-1, then a zero terminator.
                String text = token.substring(1, token.length() - 1).replace("\\n", "\n").replace("\\\"", "\"");
                data.write(text.getBytes(StandardCharsets.ISO_8859_1));
                data.write(0);
            } else if (token.startsWith("@")) {
                String name = token.substring(1);
                // "@title+2" resolves title and adds 2 to its id, which raises the sub part, read
                // in decimal.
                int plus = 0, at = name.indexOf('+');
                if (at >= 0) {
                    plus = Integer.parseInt(name.substring(at + 1));
                    name = name.substring(0, at);
                }
                Item target = names.get(name);
                if (target == null)
                    throw new IOException("unknown name @" + name + " in " + describe(item));
                // DataOutputStream writes every int and short big-endian.
                data.writeInt(id(target) + plus);
            } else if (token.startsWith("s:")) {
                // writeShort and writeByte keep only the low 16 or 8 bits of the number.
                data.writeShort(number(token.substring(2)));
            } else if (token.startsWith("b:")) {
                data.writeByte(number(token.substring(2)));
            } else if (token.startsWith("z:")) {
                data.write(new byte[number(token.substring(2))]);
            } else {
                data.writeInt(number(token));
            }
        }
        return bytes.toByteArray();
    }

    private static String describe(Item item) {
        return item.name != null ? item.name : "page " + item.page + " module " + item.module + " sub " + item.sub;
    }

    private static int number(String token) {
        // Hex goes through Long so full 32-bit patterns fit: 0xFFFFFFFF casts to -1. Decimal must
        // fit an int.
        if (token.startsWith("-0x"))
            return -(int) Long.parseLong(token.substring(3), 16);
        if (token.startsWith("0x"))
            return (int) Long.parseLong(token.substring(2), 16);
        return Integer.parseInt(token);
    }

    /**
     * Each page body is laid out as a 4-byte slot per module, then the raw region sized by the
     * fixed items, then per module a table of 2 bytes per sub followed by that module's item
     * bytes.
     */
    private void writePages() throws IOException {
        for (Page page : pages.values()) {
            // Module numbers up to the highest get slots, so a gap in the numbering leaves a
            // zeroed slot.
            int moduleCount = page.modules.isEmpty() ? 0 : page.modules.lastKey() + 1;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Fixed items are encoded once here only to learn how far they reach, so the modules
            // start after them.
            int end = moduleCount * 4;
            for (Object[] fixed : page.fixed)
                end = Math.max(end, (Integer) fixed[0] + encode((Item) fixed[1]).length);
            body.write(new byte[end]);
            int[][] tables = new int[moduleCount][];
            Map<Item, byte[]> encoded = new LinkedHashMap<>();
            for (Map.Entry<Integer, TreeMap<Integer, Item>> module : page.modules.entrySet()) {
                TreeMap<Integer, Item> items = module.getValue();
                // An empty module still gets a one-entry table. Missing sub numbers keep zero
                // entries.
                int subs = items.isEmpty() ? 1 : items.lastKey() + 1;
                int table = body.size();
                body.write(new byte[subs * 2]);
                for (Item item : items.values()) {
                    // Aliases take no bytes; their entries are filled in the second pass.
                    if (item.aliasOf != null)
                        continue;
                    byte[] bytes = encode(item);
                    // body already holds the header and raw region, so this is an offset from the
                    // page start.
                    item.offset = body.size();
                    encoded.put(item, bytes);
                    body.write(bytes);
                }
                tables[module.getKey()] = new int[] {table, 0};
            }
            byte[] pageBytes = body.toByteArray();
            // Fixed bytes fill the zeroed prefix. Header slots written below overwrite any fixed
            // bytes that overlap them.
            for (Object[] fixed : page.fixed) {
                byte[] bytes = encode((Item) fixed[1]);
                System.arraycopy(bytes, 0, pageBytes, (Integer) fixed[0], bytes.length);
            }
            // The second pass runs after every module is placed, so an alias may point at an item
            // in a later module.
            for (Map.Entry<Integer, TreeMap<Integer, Item>> module : page.modules.entrySet()) {
                int[] tb = tables[module.getKey()];
                put16(pageBytes, module.getKey() * 4, tb[0]);
                put16(pageBytes, module.getKey() * 4 + 2, tb[1]);
                for (Item item : module.getValue().values()) {
                    int offset;
                    if (item.aliasOf != null) {
                        Item target = names.get(item.aliasOf);
                        // Aliases must point to a named item on the same page, since table entries
                        // are offsets within one page.
                        if (target == null || target.page != page.index)
                            throw new IOException(describe(item) + ": alias to unknown or other-page item " + item.aliasOf);
                        offset = target.offset + item.aliasPlus;
                    } else {
                        offset = item.offset;
                    }
                    put16(pageBytes, tb[0] + item.sub * 2, offset - tb[1]);
                }
            }
            // Table entries are 16 bits, so the page must stay addressable by them.
            if (pageBytes.length > 0xFFFF)
                throw new IOException("page " + page.index + " is over 64 KB");
            try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, page.file)))) {
                // The file header is the page length, a zero byte, the page index as one byte (low
                // 8 bits), three zero bytes and two zero shorts, 13 bytes before the page.
                file.writeInt(pageBytes.length);
                file.writeByte(0);
                file.writeByte(page.index);
                file.write(new byte[3]);
                file.writeShort(0);
                file.writeShort(0);
                file.write(pageBytes);
            }
        }
    }

    private static void put16(byte[] bytes, int at, int value) throws IOException {
        // Big-endian 16-bit store. A negative or too large offset fails instead of wrapping.
        if (value < 0 || value > 0xFFFF)
            throw new IOException("offset " + value + " does not fit a table entry");
        bytes[at] = (byte) (value >> 8);
        bytes[at + 1] = (byte) value;
    }

    private void writePng(String name, int width, int height, int colour) throws IOException {
        // TYPE_INT_RGB keeps only the low 24 bits of colour, read as 0xRRGGBB.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, colour);
        ImageIO.write(image, "png", new File(out, name + ".png"));
    }

    /**
     * Cells sit 16 to a row in the image, in code order. Metrics (read by BitmapFont): four
     * bytes, baseline, height, spacing, one byte, the glyph and extra counts, the glyph
     * characters, 8 bytes per glyph (x, y, w, h, left, top, advance, one byte), no extras.
     */
    private void writeFont(String name, int w, int h, int colour) throws IOException {
        // The sorted set drops duplicates, and a glyph's position in it decides its cell. Digits
        // and a few number symbols are always included.
        TreeSet<Character> chars = new TreeSet<>();
        for (char c : "0123456789.:%-/ ".toCharArray())
            chars.add(c);
        // Texts are taken from module items only, not fixed items. Characters below 32, such as
        // the decoded newline, get no glyph.
        for (Item item : allItems())
            for (String token : item.tokens)
                if (token.startsWith("\""))
                    for (char c : token.substring(1, token.length() - 1).replace("\\n", "\n").toCharArray())
                        if (c >= 32)
                            chars.add(c);
        StringBuilder codes = new StringBuilder();
        for (char c : chars)
            codes.append(c);
        // Rows are rounded up: 17 glyphs of 8 by 10 pixels give a 128 by 20 image.
        writePng(name, 16 * w, (chars.size() + 15) / 16 * h, colour);
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, name + ".be")))) {
            file.writeInt(0);
            file.writeByte(h - 2);
            file.writeByte(h);
            file.writeByte(1);
            file.writeByte(0);
            file.writeShort(chars.size());
            file.writeShort(0);
            // writeUTF writes a 2-byte length and then modified UTF-8.
            file.writeUTF(codes.toString());
            for (int i = 0; i < chars.size(); i++) {
                // Glyph i sits at column i mod 16 and row i / 16: with 8 by 10 cells, glyph 17 is
                // at 8, 10.
                file.writeShort(i % 16 * w);
                file.writeShort(i / 16 * h);
                // Each glyph takes its width and height from the cell, with zero left and top, an
                // advance of the cell width and a zero byte.
                file.write(new byte[] {(byte) w, (byte) h, 0, 0, (byte) w, 0});
            }
            // An empty string stands for the zero extras.
            file.writeUTF("");
        }
    }

    private List<Item> allItems() {
        // Aliases are included, but they carry no tokens, and fixed items are not gathered.
        List<Item> items = new ArrayList<>();
        for (Page page : pages.values())
            for (TreeMap<Integer, Item> module : page.modules.values())
                items.addAll(module.values());
        return items;
    }

    /** A format 0 file with one track that holds only its end. */
    private void writeMidi(String name) throws IOException {
        try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(out, name)))) {
            file.writeBytes("MThd");
            // The header chunk is 6 bytes long: format 0, one track and 96 ticks per quarter note.
            file.writeInt(6);
            file.writeShort(0);
            file.writeShort(1);
            file.writeShort(96);
            file.writeBytes("MTrk");
            // The 4-byte track is delta time 0 followed by the end-of-track meta event FF 2F 00.
            file.writeInt(4);
            file.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        }
    }
}
