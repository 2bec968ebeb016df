/*
 * Starts the server in its own JVM through TestServer and talks to its GDTP port, with GdtpClient
 * and with raw sockets. It checks the TEST and unknown-command replies, a request that arrives in
 * two writes, the daily log file, a wrong shutdown string, the closing line, and GateRunner's
 * usage text. The first two tests each start their own server and stop it in a finally block,
 * where stop() must report that the JVM ended. That way even a failed assertion frees the ports
 * for the next test.
 */
package com.torrivel.smtk.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ServerTest {

    @Test
    public void startAnswersTestLogsAndStops() throws Exception {
        TestServer server = new TestServer();
        server.start();
        try {
            GdtpClient.Reply reply = new GdtpClient(TestServer.PORT).send("CMD", "TEST");
            assertEquals("S", reply.get("RESULT"));
            assertEquals("ServiceManager is available.", reply.get("MSG"));

            // a request that arrives in pieces, split inside a column name
            byte[] request = GdtpClient.request("CMD", "TEST");
            // ISO-8859-1 maps each byte to one char, so the string index is also the byte offset.
            // Adding 1 ends the first write just after the "C" of "CMD".
            int cut = new String(request, StandardCharsets.ISO_8859_1).indexOf("CMD") + 1;
            try (Socket s = new Socket("localhost", TestServer.PORT)) {
                // With Nagle's delay off, the first fragment goes out at once instead of being
                // joined to the second. The sleep below gives the server time to read it as a
                // partial request.
                s.setTcpNoDelay(true);
                // A server that never answers fails the read after 10 s instead of hanging the
                // test.
                s.setSoTimeout(10000);
                s.getOutputStream().write(request, 0, cut);
                Thread.sleep(300);
                s.getOutputStream().write(request, cut, request.length - cut);
                // Ends the request by closing the client's sending side, without a closing
                // boundary line.
                s.shutdownOutput();
                assertEquals("S", GdtpClient.readReply(s.getInputStream()).get("RESULT"));
            }

            // The file name holds today's ISO date (yyyy-MM-dd); the connector entry must carry
            // the test port 19090.
            File log = new File(TestServer.BASE, "log/test_" + java.time.LocalDate.now() + ".log");
            assertTrue(Files.readString(log.toPath()).contains("GdtpConnector[19090]"));

            // a wrong shutdown string leaves the server running
            try (Socket s = new Socket("localhost", TestServer.SHUTDOWN_PORT)) {
                s.getOutputStream().write("STOP".getBytes());
            }
            // Gives the shutdown listener time to handle "STOP" before the next request proves the
            // server still answers.
            Thread.sleep(300);
            assertEquals("S", new GdtpClient(TestServer.PORT).send("CMD", "TEST").get("RESULT"));
        } finally {
            assertTrue(server.stop());
        }
    }

    @Test
    public void engineAnswersUnknownCommandAndNothingAfterClosingLine() throws Exception {
        TestServer server = new TestServer();
        server.start();
        try {
            // An unknown command gives result F, and the message names the command that was sent.
            GdtpClient.Reply reply = new GdtpClient(TestServer.PORT).send("CMD", "NO_SUCH");
            assertEquals("F", reply.get("RESULT"));
            assertTrue(reply.get("MSG").contains("NO_SUCH"));

            // after the closing line the server answers once and closes the connection
            try (Socket s = new Socket("localhost", TestServer.PORT)) {
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                out.write(GdtpClient.request("CMD", "SVR_CODE"));
                // The boundary followed by "--" is the closing line sent after the request.
                // readAllBytes then returns only once the server closes the connection.
                out.write(("\r\n" + GdtpClient.BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
                String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                // The first and last positions of the status line agree, so the stream holds no
                // second response.
                assertEquals(all.indexOf("HTTP/1.1 200 OK"), all.lastIndexOf("HTTP/1.1 200 OK"));
            }

            // a client that closes its side without the closing line is answered and let go
            try (Socket s = new Socket("localhost", TestServer.PORT)) {
                s.setSoTimeout(10000);
                s.getOutputStream().write(GdtpClient.request("CMD", "TEST"));
                s.shutdownOutput();
                assertEquals("S", GdtpClient.readReply(s.getInputStream()).get("RESULT"));
                // -1 means the server closed its side after its one reply.
                assertEquals(-1, s.getInputStream().read());
            }
        } finally {
            assertTrue(server.stop());
        }
    }

    @Test
    public void gateRunnerPrintsUsageOnBadArguments() throws Exception {
        // TestServer.run returns stdout and stderr together, so the usage text is found wherever
        // GateRunner prints it. Both no arguments and an unknown one give it.
        assertTrue(TestServer.run().contains("usage: java com.torrivel.smtk.server.startup.GateRunner { start | stop }"));
        assertTrue(TestServer.run("restart").contains("usage:"));
    }
}
