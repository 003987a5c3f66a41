// Writes what Compose's Gradle plugin would generate from src/main/composeResources/values/strings.xml:
// the .cvr file that the resource reader reads (one Base64 record a line, read by offset and size),
// and the Res.string / Res.plurals accessors in the style of Font0_commonMain.kt.
// Run by Maven (exec-maven-plugin) in generate-sources; everything it writes goes under target/.
// Usage: java GenerateComposeResources.java <strings.xml> <classes dir> <kotlin source dir>

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GenerateComposeResources {
    static final String PACKAGE = "com.selrefen.pokercalc.resources";
    static final String CVR = "values/strings.commonMain.cvr";
    // ActualResourceCollectors.kt calls four string collectors and one plurals collector.
    static final int STRING_FILES = 4;

    record Entry(String kind, String key, long offset, long size) {}

    public static void main(String[] args) throws Exception {
        Path xml = Path.of(args[0]);
        Path classes = Path.of(args[1]);
        Path kotlin = Path.of(args[2]);
        var doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
        NodeList nodes = doc.getDocumentElement().getChildNodes();

        StringBuilder cvr = new StringBuilder("version:0\n");
        List<Entry> strings = new ArrayList<>();
        List<Entry> plurals = new ArrayList<>();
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
            long offset = cvr.toString().getBytes(StandardCharsets.UTF_8).length;
            long size = line.getBytes(StandardCharsets.UTF_8).length;
            (e.getTagName().equals("string") ? strings : plurals).add(new Entry(e.getTagName(), key, offset, size));
            cvr.append(line).append('\n');
        }

        Path cvrFile = classes.resolve("composeResources/" + PACKAGE + "/" + CVR);
        Files.createDirectories(cvrFile.getParent());
        Files.writeString(cvrFile, cvr, StandardCharsets.UTF_8);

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
          .append("import org.jetbrains.compose.resources.").append(type).append('\n')
          .append("import org.jetbrains.compose.resources.ResourceItem\n\n")
          .append("// Generated by build-tools/GenerateComposeResources.java from values/strings.xml.\n")
          .append("private const val MD: String = \"composeResources/").append(PACKAGE).append("/\"\n\n");
        for (Entry e : entries) {
            sb.append("internal val Res.").append(kind).append('.').append(e.key).append(": ").append(type)
              .append(" by lazy { ").append(type).append("(\"").append(kind).append(':').append(e.key).append("\", \"")
              .append(e.key).append("\", setOf(ResourceItem(setOf(), \"${MD}").append(CVR).append("\", ")
              .append(e.offset).append(", ").append(e.size).append("))) }\n\n");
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
