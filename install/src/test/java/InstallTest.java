/*
 * Runs the installer jar named by the install.jar system property in a child JVM from the same
 * Java home, with its error output merged into the stream the test reads. The test answers each
 * console prompt through answer(), including answers the installer must refuse or confirm. It then
 * checks the unpacked directory tree and the two scripts the installer writes. The two stream
 * fields are set once the process starts, and every answer() call after that uses them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built installer jar as a user does, answering at its prompts. */
public class InstallTest {
    private InputStream m_out;
    private OutputStream m_in;

    /** Reads the installer's output up to the prompt, then types the answer. */
    private String answer(String prompt, String answer) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte read is taken as one char, so the match holds for ASCII prompts. End of stream
        // fails the test and shows everything printed so far.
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
    public void installUnpacksServerAndFillsScripts(@TempDir Path tmp) throws Exception {
        File dir = tmp.resolve("smtk").toFile();
        File torrivel = tmp.resolve("webapp").toFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-jar", System.getProperty("install.jar")).redirectErrorStream(true).start();
        m_out = p.getInputStream();
        m_in = p.getOutputStream();

        // A blank answer brings back the same prompt. A path that does not exist yet then asks
        // whether to create it.
        answer("[1] Install directory > ", "");
        answer("[1] Install directory > ", dir.getPath());
        answer("create it(y/n)? ", "y");
        // Typing exit asks for confirmation, and n returns to the same prompt.
        answer("[2] TORRIVEL install directory > ", "exit");
        answer("Aure you sure to exit? (Y/N) : ", "n");
        answer("[2] TORRIVEL install directory > ", torrivel.getPath());
        answer("[3] JAVA_HOME > ", "");
        answer("[3] JAVA_HOME > ", "/opt/jdk");
        // A blank answer keeps the default encoding, which the summary returned below must show.
        answer("[4] File encoding (Default encoding : EUC-KR) >", "");
        answer("[5] Press ENTER to verify information you specifed.", "");
        String shown = answer("[6] Are you sure to install?  (y/n) > ", "y");
        assertTrue(shown.contains("Characterset encoding and decoding: EUC-KR"), shown);
        // Reads to end of stream so the child never blocks on a full pipe before it exits.
        new String(m_out.readAllBytes());
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));

        assertTrue(new File(dir, "lib/servicemanager-server-1.0.0.jar").exists());
        assertTrue(new File(dir, "lib/xalan-2.7.3.jar").exists());
        assertTrue(new File(dir, "config/server.xml").exists());
        assertTrue(new File(dir, "config/env.xml").exists());
        assertTrue(new File(dir, "log").isDirectory());
        assertTrue(new File(dir, "svcinfo").isDirectory());
        // The installer's own class and jar metadata must not end up in the install directory.
        assertFalse(new File(dir, "Install.class").exists());
        assertFalse(new File(dir, "META-INF").exists());
        assertEquals("[shutdown.sh, startup.sh]", sorted(new File(dir, "bin").list()));
        String startup = Files.readString(new File(dir, "bin/startup.sh").toPath());
        // The script must carry the canonical form of the second directory, so a temp path reached
        // through a symbolic link still matches.
        assertTrue(startup.contains("-Dtorrivel.base=\"" + torrivel.getCanonicalPath() + "\" -Dfile.encoding=EUC-KR"), startup);
        assertTrue(startup.contains("GateRunner start"));
        assertTrue(Files.readString(new File(dir, "bin/shutdown.sh").toPath()).contains("GateRunner stop"));
    }

    private static String sorted(String[] names) {
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }
}
