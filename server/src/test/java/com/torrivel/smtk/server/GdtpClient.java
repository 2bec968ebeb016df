/*
 * Lets tests talk to the server over a socket. request() builds the byte image of a one-row table
 * inside a multipart POST. send() adds the closing boundary line and hands the socket's input to
 * readReply(). readReply() skips the text header and parses the binary blocks into a Reply.
 * Integers are 4 bytes, high byte first, written by putInt and read by getInt.
 */
package com.torrivel.smtk.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small GDTP client: writes a request as GdtpProcessor.parseRequest and loadTable read it,
 * and reads the response as ResponseImpl.flush writes it.
 */
public class GdtpClient {
    public static final String BOUNDARY = "--sampleuser&partner&member&runner&hero&00000000";

    /** The datasets of one response: output0 first, then output1 if the command accumulated. */
    public static class Reply {
        /**
         * One list of rows for each 01 block that carries data, in arrival order. Each row maps
         * column names to values in column order.
         */
        public final List<List<Map<String, String>>> datasets = new ArrayList<>();

        /** A value of output0, e.g. RESULT or MSG. */
        public String get(String name) {
            // Reads only the first row of the first dataset; returns null when the reply held no
            // dataset.
            return datasets.isEmpty() ? null : datasets.get(0).get(0).get(name);
        }

        /** The rows of output1. */
        public List<Map<String, String>> rows() {
            return datasets.size() < 2 ? new ArrayList<>() : datasets.get(1);
        }
    }

    private final int m_port;

    public GdtpClient(int port) {
        m_port = port;
    }

    /** Sends name, value pairs (a byte[] value goes as a blob) and the closing line; reads the reply. */
    public Reply send(Object... nameValues) throws IOException {
        // Opens a fresh connection per call; a reply slower than 20 seconds fails with a timeout.
        try (Socket socket = new Socket("localhost", m_port)) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(request(nameValues));
            out.write(("\r\n" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return readReply(socket.getInputStream());
        }
    }

    public static byte[] request(Object... nameValues) throws IOException {
        // A trailing name with no value is ignored, since the division rounds down.
        int cols = nameValues.length / 2;
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        int[] offsets = new int[cols];
        byte[] columns = new byte[64 * cols];
        // Each column takes a 64-byte slot, with its name at the start and an int at offset 48: 9
        // for a byte[] value, 1 otherwise. Values are laid end to end, text values with a trailing
        // zero byte, and each column's offset into them is recorded.
        for (int i = 0; i < cols; i++) {
            byte[] name = ((String) nameValues[2 * i]).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, columns, 64 * i, name.length);
            Object v = nameValues[2 * i + 1];
            putInt(columns, 64 * i + 48, v instanceof byte[] ? 9 : 1);
            offsets[i] = values.size();
            if (v instanceof byte[]) {
                values.write((byte[]) v);
            } else {
                values.write(String.valueOf(v).getBytes(StandardCharsets.ISO_8859_1));
                values.write(0);
            }
        }
        // For example, send("CMD", "SVC_LIST") has one column and nine value bytes. rowSize is
        // then 4 × 2 + 9 = 17, and the 16-byte row head holds 17 at 4 and offset 0 at 12.
        int rowSize = 4 * (cols + 1) + values.size();
        byte[] table = new byte[40 + 28 + 12];
        putInt(table, 68, 1);
        putInt(table, 72, cols);
        byte[] rowHead = new byte[8 + 4 * (cols + 1)];
        putInt(rowHead, 4, rowSize);
        for (int i = 0; i < cols; i++) putInt(rowHead, 12 + 4 * i, offsets[i]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("POST /gdtp HTTP/1.1\r\nHost: localhost\r\n\r\n" + BOUNDARY
                + "\r\nContent-Disposition: form-data; name=\"dataset\"\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[13]);
        out.write("0000000000".getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[2]);
        out.write("0000000001".getBytes(StandardCharsets.ISO_8859_1));
        out.write(new byte[12]);
        out.write(0xFF);
        out.write(table);
        out.write(columns);
        out.write(rowHead);
        out.write(values.toByteArray());
        return out.toByteArray();
    }

    public static Reply readReply(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        Reply reply = new Reply();
        StringBuilder line = new StringBuilder();
        int c;
        // Skips header lines until one that is empty after trim, which also covers a lone carriage
        // return.
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                line.append((char) c);
            } else if (line.toString().trim().isEmpty()) {
                break;
            } else {
                line.setLength(0);
            }
        }
        // Every block must start with a zero byte, which this test consumes; any other byte or end
        // of stream ends the reply. The 128-byte header holds a two-character type at 34 and the
        // payload length as ten decimal digits at 118. Type 99 ends the reply, and types other
        // than 01 are skipped.
        while (in.read() == 0) {
            byte[] header = new byte[128];
            in.readFully(header);
            String type = new String(header, 34, 2, StandardCharsets.ISO_8859_1);
            byte[] payload = new byte[Integer.parseInt(new String(header, 118, 10, StandardCharsets.ISO_8859_1))];
            in.readFully(payload);
            if ("99".equals(type)) break;
            if ("01".equals(type) && payload.length > 0) reply.datasets.add(dataset(payload));
        }
        return reply;
    }

    private static List<Map<String, String>> dataset(byte[] p) {
        int rows = getInt(p, 64), cols = getInt(p, 72);
        String[] names = new String[cols];
        // Each name is the first 40 bytes of its column slot. trim also drops the zero padding,
        // since it removes every char up to space.
        for (int j = 0; j < cols; j++) names[j] = new String(p, 80 + 64 * j, 40, StandardCharsets.UTF_8).trim();
        // The row index follows the columns at 8 bytes per row: the row's offset from the data
        // start, then its length.
        int index = 80 + 64 * cols, data = index + 8 * rows;
        List<Map<String, String>> result = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            int start = data + getInt(p, index + 8 * r), end = start + getInt(p, index + 8 * r + 4);
            int valueStart = start + 4 * (cols + 1);
            Map<String, String> row = new LinkedHashMap<>();
            for (int k = 0; k < cols; k++) {
                int from = valueStart + getInt(p, start + 4 * (k + 1));
                // A value runs to the next column's offset, and the last one runs to the row's
                // end. Columns whose int at 48 is 1 lose one trailing zero byte, matching how
                // request() writes text values.
                int to = k < cols - 1 ? valueStart + getInt(p, start + 4 * (k + 2)) : end;
                if (getInt(p, 80 + 64 * k + 48) == 1 && to > from && p[to - 1] == 0) to--;
                row.put(names[k], new String(p, from, to - from, StandardCharsets.UTF_8));
            }
            result.add(row);
        }
        return result;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int off) {
        // Masks each byte so its sign does not spread. For example, bytes 00 00 01 02 give 258.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }
}
