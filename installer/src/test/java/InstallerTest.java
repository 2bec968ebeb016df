/*
 * Tests the installer class two ways. Its static helpers for web.xml and directory copying are
 * called directly on temp files. The whole install is also driven as a user would: first through
 * the console dialogue in a child JVM started with -cmd, then through the Swing wizard on the
 * event thread. Relative paths such as config/web.xml and the XML under install/ resolve against
 * the working directory. Both user runs must stop before web.xml is changed or a registry file is
 * written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The Torrivel installer, run from installer/ as a user runs it. */
public class InstallerTest {
    /**
     * Has the same filter-name the installer adds but an older class, so updateWebXML must replace
     * it.
     */
    static final String OLD_FILTER = "<filter><filter-name>TorrivelFilter</filter-name>"
            + "<filter-class>old.TorrivelFilter</filter-class></filter>";
    /**
     * An unrelated filter that must stay where it is.
     */
    static final String OTHER_FILTER = "<filter><filter-name>OtherFilter</filter-name>"
            + "<filter-class>other.Filter</filter-class></filter>";

    /** The web-app's child elements in order, a filter or filter-mapping with its filter-name. */
    static List<String> elements(File webXml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml).getDocumentElement();
        List<String> names = new ArrayList<>();
        // Walks only the root's direct children and skips text and comment nodes, so whitespace in
        // the file never shows up. A filter element becomes, for example, filter:OtherFilter,
        // named after its first filter-name descendant.
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            String name = n.getNodeName();
            if (name.startsWith("filter"))
                name += ":" + ((Element) n).getElementsByTagName("filter-name").item(0).getTextContent();
            names.add(name);
        }
        return names;
    }

    @Test
    public void updateWebXmlCopiesTheShippedOneWhenThereIsNone(@TempDir Path dir) throws Exception {
        // With no web.xml in the directory, the shipped config/web.xml is copied in unchanged.
        Installer.updateWebXML(dir.toFile());
        assertEquals(Files.readString(Path.of("config/web.xml")), Files.readString(dir.resolve("web.xml")));
    }

    @Test
    public void updateWebXmlBacksUpAndReplacesAnOlderFilterBeforeTheMappings(@TempDir Path dir) throws Exception {
        String original = "<?xml version=\"1.0\"?>\n<web-app>\n  <display-name>app</display-name>\n  " + OTHER_FILTER
                + "\n  " + OLD_FILTER + "\n  <filter-mapping><filter-name>OtherFilter</filter-name>"
                + "<url-pattern>/x</url-pattern></filter-mapping>\n  <servlet><servlet-name>s</servlet-name>"
                + "<servlet-class>S</servlet-class></servlet>\n</web-app>\n";
        Files.writeString(dir.resolve("web.xml"), original);

        Installer.updateWebXML(dir.toFile());

        assertEquals(original, Files.readString(dir.resolve("web.xml.backup")));
        // The replacement filter stays after OtherFilter. Its mapping goes ahead of the existing
        // OtherFilter mapping, not at the end.
        assertEquals(List.of("display-name", "filter:OtherFilter", "filter:TorrivelFilter", "filter-mapping:TorrivelFilter",
                "filter-mapping:OtherFilter", "servlet"), elements(dir.resolve("web.xml").toFile()));
        assertTrue(Files.readString(dir.resolve("web.xml")).contains("com.torrivel.filter.TorrivelFilter"));
        assertFalse(Files.readString(dir.resolve("web.xml")).contains("old.TorrivelFilter"));
    }

    @Test
    public void updateWebXmlAppendsTheFilterWhenNothingFollowsIt(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("web.xml"), "<web-app><context-param><param-name>a</param-name>"
                + "<param-value>b</param-value></context-param></web-app>");
        Installer.updateWebXML(dir.toFile());
        // With no filter or mapping to place against, both new elements follow the last existing
        // child.
        assertEquals(List.of("context-param", "filter:TorrivelFilter", "filter-mapping:TorrivelFilter"),
                elements(dir.resolve("web.xml").toFile()));
    }

    @Test
    public void copyDirectoryCopiesTheTree(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("src/a/b"));
        Files.writeString(dir.resolve("src/top.txt"), "top");
        Files.writeString(dir.resolve("src/a/b/deep.txt"), "deep");
        Installer.copyDirectory(dir.resolve("src").toFile(), dir.resolve("dest").toFile());
        assertEquals("top", Files.readString(dir.resolve("dest/top.txt")));
        assertEquals("deep", Files.readString(dir.resolve("dest/a/b/deep.txt")));
    }

    private InputStream m_out;
    private OutputStream m_in;

    /**
     * Returns the text printed before the prompt, which is the installer's reply to the answer
     * typed at the previous call. End of stream fails the test and shows that text.
     */
    private String answer(String prompt, String answer) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith(prompt)) {
            int c = m_out.read();
            if (c == -1) throw new AssertionError("no prompt [" + prompt + "] in: " + sb);
            sb.append((char) c);
        }
        m_in.write((answer + "\n").getBytes());
        m_in.flush();
        return sb.toString();
    }

    @Test
    @Timeout(120)
    public void consoleDialogueChecksItsAnswersAndStopsAtTheLicenceStep(@TempDir Path app) throws Exception {
        File webInf = app.resolve("WEB-INF").toFile();
        webInf.mkdirs();
        String webXml = "<web-app><display-name>app</display-name></web-app>";
        Files.writeString(new File(webInf, "web.xml").toPath(), webXml);
        // Runs Installer in a child JVM on this test's class path with the -cmd argument; errors
        // are merged into the stream read.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Installer", "-cmd").redirectErrorStream(true).start();
        m_out = p.getInputStream();
        m_in = p.getOutputStream();

        // Each returned text is the reply to the previous answer. The welcome text comes before
        // the first prompt, and the missing path is then rejected. The application directory
        // itself is rejected next, because its web.xml sits in WEB-INF. Only the WEB-INF path is
        // accepted.
        assertTrue(answer("[1] Web application directory > ", app.resolve("none").toString()).contains("Welcome"));
        assertTrue(answer("[1] Web application directory > ", app.toString()).contains("does not exist on your machine"));
        assertTrue(answer("[1] Web application directory > ", webInf.getPath()).contains("\"web.xml\" file does not exist"));
        answer("[2] Press ENTER to scan IP addresses.", "");
        // The ENTER at step 2 lists the addresses as tab-indented numbered lines. 0 is out of
        // range, so the prompt repeats.
        String scanned = answer("[3] Choose IP address to insall > ", "0");
        // Splitting leaves one piece before the list plus one per entry. For example, three
        // addresses give four pieces and a count of 3.
        int count = scanned.split("\n\t\\d+\\) ").length - 1;
        // One past the last number is refused as well; 1 is then accepted.
        answer("[3] Choose IP address to insall > ", String.valueOf(count + 1));
        answer("[3] Choose IP address to insall > ", "1");
        answer("[4] Press ENTER to verify information you specifed.", "");
        answer("[5] Are you sure to install? (y/n) > ", "y");
        // Read as UTF-8 because the closing messages are Korean text.
        String rest = new String(m_out.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));

        assertTrue(count > 0, scanned);
        // The install must report that it did not complete, at the licence step, after the files
        // are already copied.
        assertTrue(rest.contains("설치작업을 완료하지 못했습니다"), rest);
        assertEquals(Files.readString(Path.of("install/torrivel.xml")), Files.readString(new File(webInf, "torrivel.xml").toPath()));
        String log = Files.readString(new File(webInf, "torrivel-install.log").toPath());
        assertTrue(log.contains("파일복사를 완료하였습니다."), log);
        assertTrue(log.contains("key.crt"), log);
        // Nothing past the copy step may run: no registry file is written, and web.xml stays
        // exactly as written.
        assertFalse(new File(webInf, ".registry").exists());
        assertEquals(webXml, Files.readString(new File(webInf, "web.xml").toPath()));
    }

    /** Clicks the first button with this text; the wizard's buttons act by their text alone. */
    static boolean click(Container c, String text) {
        // Searches the component tree depth first and clicks the first matching button in that
        // order. A true result stops the search at every level.
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                ((AbstractButton) child).doClick();
                return true;
            }
            if (child instanceof Container && click((Container) child, text)) return true;
        }
        return false;
    }

    @Test
    @Timeout(60)
    public void wizardMovesThroughItsPagesAndInstallsUpToTheLicenceStep(@TempDir Path app) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the wizard needs a display (Xvfb)");
        File webInf = app.resolve("WEB-INF").toFile();
        webInf.mkdirs();
        Files.writeString(new File(webInf, "web.xml").toPath(), "<web-app/>");
        // A one-slot array lets the lambda hand the wizard built on the event thread back to the
        // test thread.
        Installer[] wizard = new Installer[1];
        SwingUtilities.invokeAndWait(() -> wizard[0] = new Installer());
        Installer w = wizard[0];
        try {
            assertEquals("환영", w.getTitle());
            // The click runs on the event thread and invokeAndWait waits for it, so the title
            // checked next belongs to the page the click led to.
            SwingUtilities.invokeAndWait(() -> click(w.getContentPane(), "다음 >"));
            assertEquals("설치폴더", w.getTitle());
            // The WEB-INF path is put straight into the label the wizard holds as its install
            // directory.
            w.lblInstallDir.setText(webInf.getPath());
            SwingUtilities.invokeAndWait(() -> click(w.getContentPane(), "다음 >"));
            assertEquals("IP주소 선택", w.getTitle());
            SwingUtilities.invokeAndWait(() -> click(w.getContentPane(), "다음 >"));
            assertEquals("진행과정", w.getTitle());
            SwingUtilities.invokeAndWait(() -> click(w.getContentPane(), "설치"));

            File log = new File(webInf, "torrivel-install.log");
            while (!log.exists() || !Files.readString(log.toPath()).contains("key.crt")) Thread.sleep(100);
            assertTrue(new File(webInf, "torrivel.xml").exists());
            assertFalse(w.isSuccess());
        } finally {
            // Disposed even when an assertion fails, so no window outlives the test.
            w.dispose();
        }
    }
}
