// Writes what Compose's Gradle plugin would generate from src/main/composeResources/values*/strings.xml:
// one .cvr file a folder that the resource reader reads (one Base64 record a line, read by offset
// and size), and the Res.string / Res.plurals accessors in the style of Font0_commonMain.kt, each
// with one item a folder that holds its key (values-de: language de; values-pt-rBR: pt and BR).
// Run by Maven (exec-maven-plugin) in generate-sources; everything it writes goes under target/.
// Usage: java GenerateComposeResources.java <composeResources dir> <classes dir> <kotlin source dir>

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenerateComposeResources {
    static final String PACKAGE = "com.selrefen.pokercalc.resources";
    static final String CVR = "strings.commonMain.cvr";
    // ActualResourceCollectors.kt calls four string collectors and one plurals collector.
    static final int STRING_FILES = 4;

    /** One folder's record of a key: the folder's qualifiers as Kotlin, its .cvr, the line's place. */
    record Item(String qualifiers, String cvr, long offset, long size) {}

    record Entry(String kind, String key, List<Item> items) {}

    public static void main(String[] args) throws Exception {
        Path resources = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        Path kotlin = Path.of(args[2]);
        // "values" sorts first, so the default folder gives the keys and their order.
        File[] folders = resources.toFile().listFiles((dir, name) -> name.matches("values(-.+)?"));
        Arrays.sort(folders);
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (File folder : folders) {
            readFolder(folder.getName(), folder.toPath().resolve("strings.xml"), classes, entries);
        }
        List<Entry> strings = new ArrayList<>();
        List<Entry> plurals = new ArrayList<>();
        entries.values().forEach(e -> (e.kind.equals("string") ? strings : plurals).add(e));

        Path out = kotlin.resolve(PACKAGE.replace('.', '/'));
        Files.createDirectories(out);
        int chunk = (strings.size() + STRING_FILES - 1) / STRING_FILES;
        for (int f = 0; f < STRING_FILES; f++) {
            int from = Math.min(f * chunk, strings.size());
            int to = Math.min(from + chunk, strings.size());
            write(out, "String" + f, "StringResource", "string", strings.subList(from, to));
        }
        write(out, "Plurals0", "PluralStringResource", "plurals", plurals);
    }

    /** values-de gives LanguageQualifier("de"); values-pt-rBR adds RegionQualifier("BR"). */
    static String qualifiers(String folder) {
        StringBuilder sb = new StringBuilder();
        for (String part : folder.split("-")) {
            if (part.equals("values")) continue;
            boolean region = part.length() == 3 && part.startsWith("r");
            sb.append(sb.length() == 0 ? "" : ", ")
              .append(region ? "RegionQualifier(\"" + part.substring(1) : "LanguageQualifier(\"" + part).append("\")");
        }
        return sb.toString();
    }

    static void readFolder(String folder, Path xml, Path classes, Map<String, Entry> entries) throws Exception {
        String cvrPath = folder + "/" + CVR;
        String qualifiers = qualifiers(folder);
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
        NodeList nodes = doc.getDocumentElement().getChildNodes();

        StringBuilder cvr = new StringBuilder("version:0\n");
        // The file's length in UTF-8 bytes so far (the header is ASCII), where the next line starts.
        long bytes = cvr.length();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (!(nodes.item(i) instanceof Element e)) continue;
            String key = e.getAttribute("name");
            String line;
            if (e.getTagName().equals("string")) {
                line = "string|" + key + "|" + b64(e.getTextContent());
            } else if (e.getTagName().equals("plurals")) {
                Map<String, String> items = new LinkedHashMap<>();
                NodeList children = e.getElementsByTagName("item");
                for (int j = 0; j < children.getLength(); j++) {
                    Element item = (Element) children.item(j);
                    items.put(item.getAttribute("quantity").toUpperCase(), b64(item.getTextContent()));
                }
                StringBuilder sb = new StringBuilder();
                items.forEach((q, v) -> sb.append(sb.length() == 0 ? "" : ",").append(q).append(':').append(v));
                line = "plurals|" + key + "|" + sb;
            } else {
                continue;
            }
            long offset = bytes;
            long size = line.getBytes(StandardCharsets.UTF_8).length;
            bytes += size + 1;
            // A key that the default folder lacks gets no accessor.
            if (folder.equals("values")) entries.put(key, new Entry(e.getTagName(), key, new ArrayList<>()));
            Entry entry = entries.get(key);
            if (entry != null) entry.items.add(new Item(qualifiers, cvrPath, offset, size));
            cvr.append(line).append('\n');
        }

        Path cvrFile = classes.resolve("composeResources/" + PACKAGE + "/" + cvrPath);
        Files.createDirectories(cvrFile.getParent());
        Files.writeString(cvrFile, cvr, StandardCharsets.UTF_8);
    }

    /** Android-style escapes in strings.xml: \n, \t, \', \", \\. */
    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                sb.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(unescape(text.trim()).getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path dir, String name, String type, String kind, List<Entry> entries) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("@file:OptIn(InternalResourceApi::class)\n\n")
          .append("package ").append(PACKAGE).append("\n\n")
          .append("import org.jetbrains.compose.resources.InternalResourceApi\n")
          .append("import org.jetbrains.compose.resources.LanguageQualifier\n")
          .append("import org.jetbrains.compose.resources.").append(type).append('\n')
          .append("import org.jetbrains.compose.resources.RegionQualifier\n")
          .append("import org.jetbrains.compose.resources.ResourceItem\n\n")
          .append("// Generated by build-tools/GenerateComposeResources.java from values*/strings.xml.\n")
          .append("private const val MD: String = \"composeResources/").append(PACKAGE).append("/\"\n\n");
        for (Entry e : entries) {
            sb.append("internal val Res.").append(kind).append('.').append(e.key).append(": ").append(type)
              .append(" by lazy { ").append(type).append("(\"").append(kind).append(':').append(e.key).append("\", \"")
              .append(e.key).append("\", setOf(");
            for (Item i : e.items) {
                sb.append(i == e.items.get(0) ? "" : ", ").append("ResourceItem(setOf(").append(i.qualifiers)
                  .append("), \"${MD}").append(i.cvr).append("\", ").append(i.offset).append(", ").append(i.size).append(')');
            }
            sb.append(")) }\n\n");
        }
        sb.append("@InternalResourceApi\n")
          .append("internal fun _collectCommonMain").append(name).append("Resources(map: MutableMap<String, ")
          .append(type).append(">) {\n");
        for (Entry e : entries) {
            sb.append("  map.put(\"").append(e.key).append("\", Res.").append(kind).append('.').append(e.key).append(")\n");
        }
        sb.append("}\n");
        Files.writeString(dir.resolve(name + "_commonMain.kt"), sb, StandardCharsets.UTF_8);
    }
}
