package com.oblavik.silentdismissal.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The log file that the application writes, read back as an error report would. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void logUnderTheSizeLimitIsReadBack() {
        // The application set its log file at start; the stream an earlier test's application
        // opened is dropped first, as the process is shared here.
        String file = Logger.diskLogFile;
        Logger.setDiskLogFile(null);
        Logger.setDiskLogFile(file);
        Logger.setDiskLogging(true);
        Logger.log("Test", "a line to read back");

        assertTrue(Logger.getLogs().contains("a line to read back"));
    }
}
