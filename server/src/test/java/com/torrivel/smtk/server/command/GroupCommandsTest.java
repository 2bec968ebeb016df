/*
 * Sends the group commands to one running server: login, service info files, sources, directories,
 * and the workbench list, search and open. It then checks both the replies and the files left
 * under the info base svcinfo/test and the source base src of group test, which send names by
 * default. Before the server starts, the info, source, abs and bad trees are removed. env.xml also
 * gains two extra groups, once only: abs, whose info base is an absolute path, and bad, used for
 * an unreadable info file. The last test checks that names containing .. are refused and leave
 * files outside the group untouched.
 */
package com.torrivel.smtk.server.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrivel.smtk.server.GdtpClient;
import com.torrivel.smtk.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The group, service-file and source commands through the running server. */
public class GroupCommandsTest {
    /**
     * Where group test's info files land, as the SVC_SAVE test checks.
     */
    static final File INFO = new File(TestServer.BASE, "svcinfo/test");
    /**
     * Where group test's sources land, named after the info file with .java or .jsp in place of
     * .INFO.
     */
    static final File SRC = new File(TestServer.TORRIVEL, "src");
    /** The info base of the group abs, given as an absolute path. */
    static final File ABS = new File(TestServer.BASE, "abs");
    /**
     * Holds the broken link that makes group bad's listing and search fail.
     */
    static final File BAD = new File(TestServer.BASE, "svcinfo/bad");
    /**
     * WB_LIST reads SVCNAME and SVCTYPE back from this content as row columns.
     */
    static final byte[] SVCINFO = "SVCNAME=Order list\nSVCTYPE=SVT".getBytes();
    static TestServer server = new TestServer();

    @BeforeAll
    static void start() throws Exception {
        // Deletes each tree deepest-first so every run starts from empty directories.
        for (File dir : new File[] {INFO, SRC, ABS, BAD}) {
            if (dir.exists())
                Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        INFO.mkdirs();
        SRC.mkdirs();
        File env = new File(TestServer.BASE, "config/env.xml");
        String xml = Files.readString(env.toPath());
        // env.xml under target/test-classes survives between runs, so the check for "abs" keeps
        // the two groups from being added twice. They are inserted before the closing env tag.
        if (!xml.contains("\"abs\""))
            Files.writeString(env.toPath(), xml.replace("</env>", "<group name=\"abs\" infoBase=\"" + ABS
                    + "\" srcBase=\"src\"/><group name=\"bad\" infoBase=\"bad\" srcBase=\"src\"/></env>"));
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Puts GRPNAME test ahead of the given pairs. Tests for other groups call GdtpClient directly
     * instead of this helper.
     */
    static GdtpClient.Reply send(Object... nameValues) throws Exception {
        List<Object> request = new ArrayList<>(Arrays.asList("GRPNAME", "test"));
        request.addAll(Arrays.asList(nameValues));
        return new GdtpClient(TestServer.PORT).send(request.toArray());
    }

    /**
     * Rows without the column add "null;".
     */
    static String column(List<Map<String, String>> rows, String name) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rows) sb.append(row.get(name)).append(';');
        return sb.toString();
    }

    @Test
    public void loginChecksUserAndPassword() throws Exception {
        assertEquals("S", send("CMD", "LOGIN", "USERNAME", "tester", "PASSWORD", "secret").get("RESULT"));

        GdtpClient.Reply reply = send("CMD", "LOGIN", "USERNAME", "tester", "PASSWORD", "wrong");
        assertEquals("F", reply.get("RESULT"));
        assertTrue(reply.get("MSG").contains("Password is Not Correct"));
        // The password check is case-sensitive: "SECRET" fails where "secret" passed.
        assertEquals("F", send("CMD", "LOGIN", "USERNAME", "tester", "PASSWORD", "SECRET").get("RESULT"));
        reply = send("CMD", "LOGIN", "USERNAME", "nobody", "PASSWORD", "secret");
        assertEquals("F", reply.get("RESULT"));
        assertTrue(reply.get("MSG").contains("User [nobody] does not exist"));
        reply = new GdtpClient(TestServer.PORT).send("CMD", "LOGIN", "GRPNAME", "none", "USERNAME", "tester", "PASSWORD", "secret");
        assertEquals("F", reply.get("RESULT"));
        assertTrue(reply.get("MSG").contains("Group [none] does not exist"));
        reply = send("CMD", "LOGIN", "USERNAME", "tester", "PASSWORD", "");
        assertEquals("F", reply.get("RESULT"));
        // An empty password gives the prompt message rather than the wrong-password one.
        assertTrue(reply.get("MSG").contains("Please enter your userid and password"));
    }

    @Test
    public void svrCodeAnswers() throws Exception {
        assertEquals("S", send("CMD", "SVR_CODE").get("RESULT"));
    }

    @Test
    public void svcSaveWritesInfoFile() throws Exception {
        // An empty SVCDIR writes at the root of the group's info base.
        assertEquals("S", send("CMD", "SVC_SAVE", "SVCDIR", "", "SVCFILE", "Save.INFO", "SVCINFO", SVCINFO).get("RESULT"));
        assertEquals(new String(SVCINFO), Files.readString(new File(INFO, "Save.INFO").toPath()));
    }

    @Test
    public void svcListListsInfoFilesAndDirectories() throws Exception {
        new File(INFO, "list").mkdirs();
        Files.write(new File(INFO, "list/List.INFO").toPath(), SVCINFO);
        Files.write(new File(INFO, "list/List.INFO.bak").toPath(), SVCINFO);
        GdtpClient.Reply reply = send("CMD", "SVC_LIST");
        assertEquals("S", reply.get("RESULT"));
        String paths = column(reply.rows(), "SVCPATH");
        String ids = column(reply.rows(), "SVCID");
        assertTrue(ids.contains("List.INFO;"));
        // A name that only begins with .INFO, such as List.INFO.bak, is not listed.
        assertFalse(ids.contains("List.INFO.bak"), ids);
        // SVC_LIST writes paths with backslashes; WB_LIST below writes "/wb".
        assertTrue(paths.contains("\\list;"), paths);
    }

    @Test
    public void svcOpenReturnsInfoAndSources() throws Exception {
        Files.write(new File(INFO, "Open.INFO").toPath(), SVCINFO);
        Files.writeString(new File(SRC, "Open.java").toPath(), "class Open {}");
        GdtpClient.Reply reply = send("CMD", "SVC_OPEN", "SVCDIR", "", "SVCFILE", "Open.INFO");
        assertEquals("S", reply.get("RESULT"));
        assertEquals(new String(SVCINFO), reply.get("SVCINFO"));
        // Open.INFO's source is Open.java in the source tree.
        assertEquals("class Open {}", reply.get("SVTSRC"));
        assertFalse(reply.get("SVTSRCDATE").isEmpty());
        // No Open.jsp exists, so its date comes back as an empty string.
        assertEquals("", reply.get("JSPSRCDATE"));
        assertEquals("F", send("CMD", "SVC_OPEN", "SVCDIR", "", "SVCFILE", "Missing.INFO").get("RESULT"));
    }

    @Test
    public void svcDelDeletesInfoFile() throws Exception {
        File f = new File(INFO, "Del.INFO");
        Files.write(f.toPath(), SVCINFO);
        assertEquals("S", send("CMD", "SVC_DEL", "SVCDIR", "", "SVCFILE", "Del.INFO").get("RESULT"));
        assertFalse(f.exists());
    }

    @Test
    public void srcSaveWritesSourceAndAnswersItsDate() throws Exception {
        GdtpClient.Reply reply = send("CMD", "SRC_SAVE", "SVCDIR", "", "SVCFILE", "Src.INFO", "SRCTYPE", "JSP",
                "SVCSRC", "<%= 1 %>".getBytes());
        assertEquals("S", reply.get("RESULT"));
        // SRCTYPE JSP writes Src.jsp beside the other sources.
        assertEquals("<%= 1 %>", Files.readString(new File(SRC, "Src.jsp").toPath()));
        // SRCDATE has the form yyyy-MM-dd HH:mm:ss.
        assertTrue(reply.get("SRCDATE").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), reply.get("SRCDATE"));

        // the source directory is made one level only: a missing parent fails the save
        new File(INFO, "deep/er").mkdirs();
        assertEquals("F", send("CMD", "SRC_SAVE", "SVCDIR", "\\deep\\er", "SVCFILE", "Src.INFO", "SRCTYPE", "JSP",
                "SVCSRC", "<%= 1 %>".getBytes()).get("RESULT"));
    }

    @Test
    public void srcDelDeletesSource() throws Exception {
        File f = new File(SRC, "Gone.java");
        Files.writeString(f.toPath(), "class Gone {}");
        // SRCTYPE SVT maps Gone.INFO to Gone.java.
        assertEquals("S", send("CMD", "SRC_DEL", "SVCDIR", "", "SVCFILE", "Gone.INFO", "SRCTYPE", "SVT").get("RESULT"));
        assertFalse(f.exists());
    }

    @Test
    public void dirCreateAndDirDelKeepInfoAndSourceTreesAlike() throws Exception {
        assertEquals("S", send("CMD", "DIR_CREATE", "SVCDIR", "", "DIRNAME", "made").get("RESULT"));
        assertTrue(new File(INFO, "made").isDirectory());
        assertTrue(new File(SRC, "made").isDirectory());

        Files.write(new File(INFO, "made/In.INFO").toPath(), SVCINFO);
        // The info directory still holds In.INFO, yet DIR_DEL removes it from both trees.
        assertEquals("S", send("CMD", "DIR_DEL", "SVCDIR", "", "DIRNAME", "made").get("RESULT"));
        assertFalse(new File(INFO, "made").exists());
        assertFalse(new File(SRC, "made").exists());
    }

    @Test
    public void wbListListsTreeWithNamesAndTypes() throws Exception {
        new File(INFO, "wb").mkdirs();
        Files.write(new File(INFO, "wb/Wb.INFO").toPath(), SVCINFO);
        GdtpClient.Reply reply = send("CMD", "WB_LIST");
        assertEquals("S", reply.get("RESULT"));
        boolean found = false;
        for (Map<String, String> row : reply.rows()) {
            if ("Wb.INFO".equals(row.get("SVCID"))) {
                found = true;
                assertEquals("Order list", row.get("SVCNAME"));
                assertEquals("SVT", row.get("SVCTYPE"));
                // SVCPATH here uses a forward slash, unlike SVC_LIST.
                assertEquals("/wb", row.get("SVCPATH"));
            }
        }
        assertTrue(found);
        assertTrue(column(reply.rows(), "SVCPATH").contains("/wb;"));
    }

    @Test
    public void wbListAndWbSchAnswerFailure() throws Exception {
        // An unknown group fails, and so does a group whose info tree holds a file that cannot be
        // read. Both the list and the search fail instead of skipping it.
        assertEquals("F", new GdtpClient(TestServer.PORT).send("CMD", "WB_LIST", "GRPNAME", "none").get("RESULT"));
        // an info file that cannot be read: a link to nothing
        BAD.mkdirs();
        Files.createSymbolicLink(new File(BAD, "Bad.INFO").toPath(), new File(BAD, "none").toPath());
        GdtpClient client = new GdtpClient(TestServer.PORT);
        assertEquals("F", client.send("CMD", "WB_LIST", "GRPNAME", "bad").get("RESULT"));
        assertEquals("F", client.send("CMD", "WB_SCH", "GRPNAME", "bad", "SCHNAME", "*").get("RESULT"));
    }

    @Test
    public void wbSchListsMatchingFiles() throws Exception {
        new File(INFO, "sch").mkdirs();
        for (String name : new String[] {"OrderList.INFO", "OrderView.INFO", "Customer.INFO"})
            Files.write(new File(INFO, "sch/" + name).toPath(), SVCINFO);
        // * matches any run of characters at either end or in the middle. A pattern without * must
        // match the whole name, and matching ignores case, as "customer.info" shows.
        assertEquals("OrderList.INFO;OrderView.INFO;", ids(send("CMD", "WB_SCH", "SCHNAME", "Order*")));
        assertEquals("OrderList.INFO;", ids(send("CMD", "WB_SCH", "SCHNAME", "*erList.INFO")));
        assertEquals("OrderView.INFO;", ids(send("CMD", "WB_SCH", "SCHNAME", "*View*")));
        assertEquals("Customer.INFO;", ids(send("CMD", "WB_SCH", "SCHNAME", "customer.info")));
    }

    static String ids(GdtpClient.Reply reply) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> row : reply.rows())
            if (row.get("SVCID").endsWith(".INFO")) ids.add(row.get("SVCID") + ";");
        // Sorting makes the result independent of the order of the reply's rows.
        ids.sort(null);
        return String.join("", ids);
    }

    @Test
    public void wbOpenReturnsInfoFile() throws Exception {
        Files.write(new File(INFO, "WbOpen.INFO").toPath(), SVCINFO);
        GdtpClient.Reply reply = send("CMD", "WB_OPEN", "SVCDIR", "", "SVCFILE", "WbOpen.INFO");
        assertEquals("S", reply.get("RESULT"));
        assertEquals(new String(SVCINFO), reply.get("SVCINFO"));
        assertEquals("F", send("CMD", "WB_OPEN", "SVCDIR", "", "SVCFILE", "Missing.INFO").get("RESULT"));
    }

    @Test
    public void absoluteInfoBaseKeepsTheServiceDirectory() throws Exception {
        new File(ABS, "sub").mkdirs();
        // The top-level Abs.INFO has different content. A command that dropped SVCDIR would read
        // "SVCNAME=top" and fail the comparisons below.
        Files.write(new File(ABS, "Abs.INFO").toPath(), "SVCNAME=top".getBytes());
        GdtpClient client = new GdtpClient(TestServer.PORT);
        assertEquals("S", client.send("CMD", "SVC_SAVE", "GRPNAME", "abs", "SVCDIR", "\\sub", "SVCFILE", "Abs.INFO",
                "SVCINFO", SVCINFO).get("RESULT"));
        // With an absolute info base, "\sub" is still appended: the file lands in ABS/sub.
        assertEquals(new String(SVCINFO), Files.readString(new File(ABS, "sub/Abs.INFO").toPath()));
        for (String cmd : new String[] {"SVC_OPEN", "WB_OPEN"})
            assertEquals(new String(SVCINFO), client.send("CMD", cmd, "GRPNAME", "abs", "SVCDIR", "\\sub",
                    "SVCFILE", "Abs.INFO").get("SVCINFO"));
        assertEquals("S", client.send("CMD", "DIR_CREATE", "GRPNAME", "abs", "SVCDIR", "\\sub", "DIRNAME", "made").get("RESULT"));
        assertTrue(new File(ABS, "sub/made").isDirectory());
    }

    @Test
    public void pathsLeavingTheGroupAreRefused() throws Exception {
        assertEquals("F", send("CMD", "SVC_SAVE", "SVCDIR", "", "SVCFILE", "../Out.INFO", "SVCINFO", SVCINFO).get("RESULT"));
        // Each refused request is followed by a check that nothing was written outside, or deleted
        // from outside, the group's trees.
        assertFalse(new File(INFO.getParentFile(), "Out.INFO").exists());
        assertEquals("F", send("CMD", "SVC_OPEN", "SVCDIR", "/..", "SVCFILE", "x.INFO").get("RESULT"));
        assertEquals("F", send("CMD", "SVC_DEL", "SVCDIR", "", "SVCFILE", "../../config/env.xml").get("RESULT"));
        assertTrue(new File(TestServer.BASE, "config/env.xml").exists());
        assertEquals("F", send("CMD", "WB_OPEN", "SVCDIR", "", "SVCFILE", "../../config/env.xml").get("RESULT"));
        assertEquals("F", send("CMD", "DIR_CREATE", "SVCDIR", "", "DIRNAME", "../escaped").get("RESULT"));
        assertFalse(new File(INFO.getParentFile(), "escaped").exists());
        assertEquals("F", send("CMD", "SRC_SAVE", "SVCDIR", "", "SVCFILE", "../Out.INFO", "SRCTYPE", "SVT",
                "SVCSRC", "x".getBytes()).get("RESULT"));
        // "../Out.INFO" from the source base would have become Out.java in the Torrivel directory.
        assertFalse(new File(TestServer.TORRIVEL, "Out.java").exists());

        File outside = new File(INFO.getParentFile(), "outside");
        outside.mkdirs();
        new File(INFO, "keep").mkdirs();
        assertEquals("F", send("CMD", "DIR_DEL", "SVCDIR", "", "DIRNAME", "../outside").get("RESULT"));
        // An empty DIRNAME under "\keep" would name the service directory itself, and that is
        // refused as well.
        assertEquals("F", send("CMD", "DIR_DEL", "SVCDIR", "\\keep", "DIRNAME", "").get("RESULT"));
        assertTrue(outside.exists());
        assertTrue(new File(INFO, "keep").exists());
        File source = new File(TestServer.TORRIVEL, "Outside.java");
        Files.writeString(source.toPath(), "class Outside {}");
        // "../Outside.INFO" would map to Outside.java in SRC's parent directory, which must
        // survive.
        assertEquals("F", send("CMD", "SRC_DEL", "SVCDIR", "", "SVCFILE", "../Outside.INFO", "SRCTYPE", "SVT").get("RESULT"));
        assertTrue(source.exists());
    }
}
