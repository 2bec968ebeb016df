/*
 * Checks FileLogger's auto-delete, run by calling actionPerformed directly. With a two-day period,
 * it must remove a file that has the logger's prefix and suffix and was last modified three days
 * ago. It must keep a file of the same age under another name and a just-written file with the
 * prefix.
 */
package com.torrivel.smtk.server.logger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileLoggerTest {

    @Test
    public void autoDeleteRemovesOnlyOldLogsOfThisLogger(@TempDir Path dir) throws Exception {
        FileLogger logger = new FileLogger();
        logger.setDirectory(dir.toString());
        logger.setPrefix("smtk_");
        logger.setSuffix(".log");
        logger.setTimeperiod("2");
        logger.setAutoDelete(true);

        File old = Files.writeString(dir.resolve("smtk_2000-01-01.log"), "old").toFile();
        // Three days back: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms before now, beyond the two-day
        // period.
        old.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        File other = Files.writeString(dir.resolve("other.log"), "other").toFile();
        // Same age as the old log, so only its name saves it.
        other.setLastModified(old.lastModified());
        File recent = Files.writeString(dir.resolve("smtk_2000-01-02.log"), "recent").toFile();

        logger.actionPerformed(null);

        assertFalse(old.exists());
        assertTrue(other.exists());
        assertTrue(recent.exists());
    }
}
