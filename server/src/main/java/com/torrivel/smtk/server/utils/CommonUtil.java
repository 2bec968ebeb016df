/*
 * Static string, path and stream helpers with no shared state: they turn underscore-separated
 * words into camel case, replace literal substrings, check whether a path lies under a base
 * directory, and copy one stream into another.
 */
package com.torrivel.smtk.server.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtil {
    /**
     * capitalize a line word
     * 
     * @param str
     * @return capitalized word
     */
    public static String capitalize(String str) {
        // Lowercasing first means only the first letter of each underscore-separated segment ends
        // up upper case. Underscores are dropped and empty segments add nothing, so "USER_NAME"
        // gives "UserName" and "a__b" gives "AB".
        str = str.toLowerCase();

        StringBuffer sb = new StringBuffer();
        // The update moves i just past the underscore that was found. The loop ends through the
        // break below once no underscore is left, or by the bound when the string ends in an
        // underscore.
        for (int i=0, underScore=0; i<str.length(); i=underScore, i++) {
            underScore = str.indexOf('_', i);

            String tmp = underScore != -1 ? str.substring(i, underScore)
                                          : str.substring(i);
            char[] word = tmp.toCharArray();

            // capitalize the first character of the word
            if (word.length > 0) {
                word[0] = Character.toUpperCase(word[0]);
                sb.append(word);
            }

            if (underScore == -1) break;
        }

        return sb.toString();
    }



    /**
     * replace every occurrence of replaceToken in src with replaceWith
     */
    public static String replace(String src, String replaceToken, String replaceWith) {
        // Check the sizes.
        int i = replaceToken.length();

        // An empty token would match at every position, so it is rejected.
        if (i == 0) {
            throw new IllegalArgumentException("String to be replaced must not be empty");
        }

        i = src.indexOf(replaceToken);

        // With no occurrence, or when the token and the replacement are equal, the original string
        // instance is returned.
        if (i == -1) {
            return src;
        }

        boolean equalwidth = (replaceWith.length() >= replaceToken.length());
        StringBuffer buffer;
        if (equalwidth) {
            if (replaceToken.equals(replaceWith)) {
                return src;
            }
            // When the replacement is not shorter, the result is at least as long as src, so the
            // buffer starts at that size.
            buffer = new StringBuffer(src.length());
        } else {
            buffer = new StringBuffer();
        }

        char[] oriCharArr = src.toCharArray();

        int pos = 0;

        // Occurrences are found left to right without overlap, because each search resumes after
        // the last replaced token. For example, replace("aaa", "aa", "b") gives "ba".
        for (; i != -1; i = src.indexOf(replaceToken, pos)) {
            buffer.append(oriCharArr, pos, i - pos);
            buffer.append(replaceWith);
            pos = i + replaceToken.length();
        }

        buffer.append(oriCharArr, pos, oriCharArr.length - pos);

        return buffer.toString();
    } // end of replace method





    /**
     * 대상 경로가 기준 디렉토리 자신이거나 그 밑에 있는지 확인한다.
     */
    public static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve ".." and links first. The trailing separator keeps a sibling
        // such as /data/app2 from passing as inside /data/app.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Method copy
     *
     *
     * @param in
     * @param out
     *
     */
    public static final void copy(InputStream in, OutputStream out) {
        copy(in, out, 2048);
    }

    /**
     * Method copy
     *
     *
     * @param in
     * @param out
     * @param bufSize
     *
     */
    public static final void copy(InputStream in, OutputStream out, int bufSize) {
        // Both streams are locked, in then out, for the whole copy, and neither is closed. An
        // IOException is rethrown as a RuntimeException.
        try {
            synchronized (in) {
                synchronized (out) {
                    byte[] buffer = new byte[bufSize];

                    while (true) {
                        int bytesRead = in.read(buffer);
                        if (bytesRead == -1) {
                            break;
                        }
                        out.write(buffer, 0, bytesRead);
                    }
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(
                "Can not copy stream\n\t" + ioe.toString()
            );
        }
    }
}
