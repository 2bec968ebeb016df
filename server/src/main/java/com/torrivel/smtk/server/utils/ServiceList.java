/*
 * Builds a text listing of the directories and the .info and .class files under a group's
 * service-information directory, as a run of "<D|path>" tokens for directories and "<I|path>"
 * tokens for files. loadService looks up the group through PropertyBuilderFactory, resolves its
 * info base, checks the optional search base, and walks the tree with readServiceList, which
 * filters names through isMatch. The result is kept as bytes with an entry count until the next
 * load replaces both. getServiceList2Byte, getServiceList2String and getListCount read these back.
 */
package com.torrivel.smtk.server.utils;

import com.torrivel.smtk.server.Globals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

public class ServiceList {
    /**
     * Number of entries counted by the last successful load; it is 0 after a failed one.
     */
    private int m_listCnt = 0;
    /**
     * Listing bytes. They start empty and are set to null when a load fails.
     */
    private byte[] m_data = null;
    /**
     * Canonical root path, set by the depth-0 pass of readServiceList and used to cut that prefix
     * from each entry.
     */
    private String m_infopath = null;

    public ServiceList() throws IOException {
        m_data = new byte[0];
    }

    public final void loadService(String group) {
        loadService(group, null);
    }

    public final void loadService(String group, String srchBase) {
        loadService(group, srchBase, null);
    }

    /**
     * @param group     Group name configured in env.xml
     * @param srchBase  Default directory(It contains different information
     *                  according to the function)
     * @param keyword   keyword for searching
     */
    public final void loadService(String group, String srchBase, String keyword) {
        byte[] data = new byte[0];
        int count = 0;
        String errMsg = null;

        try {
            PropertyBuilderFactory factory = PropertyBuilderFactory
                .newInstance();
            GroupConfig groupConfig = factory.getGroup(group);

            if ((group == null) || (group.trim().length() < 1)) {
                throw new IllegalArgumentException(
                    "Paramenter[SEARCH] value is invalid check parameter!"
                );
            }

            // An unknown group name leaves groupConfig null, so this call throws and the exception
            // ends in the catch below like any other failure.
            String infoBase = groupConfig.getInfoBase();
            File f = new File(infoBase);

            // A relative info base is resolved under GATERUNNER_BASE/svcinfo; for example, "bank"
            // becomes <base>/svcinfo/bank before canonicalizing.
            if (!f.isAbsolute()) {
                f = new File(
                    Globals.GATERUNNER_BASE + File.separator + "svcinfo"
                    + File.separator + infoBase
                );
            }

            String path = f.getCanonicalPath();

            if ((path == null) || (path.trim().length() < 1)) {
                throw new RuntimeException(
                    "There does not exist path information in "
                    + "env.xml file related to group name[" + group + "]."
                );
            }

            File rootPath = new File(path);
            StringBuffer buf = new StringBuffer();
            // A search base that contains '/' must start with '/' or '\' and has its slashes
            // turned into the platform separator. One without '/' passes through unchanged.
            if (srchBase != null && srchBase.indexOf('/') != -1) {
                if (srchBase.startsWith("\\") || srchBase.startsWith("/")) {
                    srchBase = srchBase.replace('/', File.separatorChar);
                }
                else {
                    throw new IllegalArgumentException(
                        "Search base must be absolute path started from root!"
                    );
                }
            }

            count = readServiceList(buf, srchBase, rootPath, 0, keyword);
            m_listCnt = count;
            // 경로 구분자 '\'를 실행환경의 File 구분자로 변환한다.
            String resultBuf = buf.toString();
            if (resultBuf.indexOf('\\') != -1) {
                resultBuf = resultBuf.replace('\\', File.separatorChar);
            }
            data = resultBuf.getBytes();

        } catch (Exception e) {
            e.printStackTrace();
            errMsg = e.getMessage();
            // 실패하면 목록과 개수를 비워 호출자가 알 수 있게 한다.
            m_listCnt = 0;
            m_data = null;
            return;
        }

        // Reached only on success. The bytes are copied into a fresh array that replaces the
        // previous listing.
        m_data = new byte[data.length];
        System.arraycopy(data, 0, m_data, 0, data.length);
    }

    /**
     * make string format that represent directory information in source file
     * system
     *
     * @param svcs      Buffer the list entries are appended to
     * @param base      Search directory
     * @param dir       Directory to search
     * @param depth     The descending degree from root. It start from 0(zero).
     * @param keyword   keyword for searching
     *
     * @return over all count of a directory and file
     */
    private final int readServiceList(StringBuffer svcs, String base, File dir,
            int depth, String keyword) throws IOException {
        // A path that is not a directory adds nothing and counts as 0.
        if (!dir.isDirectory()) {
            return 0;
        }

        int count = 0;

        // Only the outermost call, at depth 0, records the info path, checks the search base and
        // rewrites base. Deeper calls reuse the base passed down to them.
        if (depth == 0) {
            String rootFullPath = dir.getCanonicalPath();
            setInfoPath(rootFullPath);
            // extract root name
            int idx = rootFullPath.lastIndexOf(File.separatorChar);

            if ((base != null) && (base.trim().length() > 0)) {
                // rootName keeps its leading separator. For root /opt/gr/svcinfo/bank it is
                // "/bank", and the search base must start with it, as in "/bank/loan".
                String rootName = rootFullPath.substring(idx);
                int rootIdx = base.indexOf(rootName);

                if (rootIdx != 0) {
                    throw new RuntimeException("Root directory in [DIRECTORY]"
                                               + " value is invalid.");
                }
                // effective search path 
                String virtualPath = base;
                // The rest of the search base is resolved under the root, and its canonical form
                // must be the root itself or lie below it. A base whose ".." segments climb above
                // the root is rejected.
                dir = new File(dir, base.substring(rootName.length()));
                String dirFullPath = dir.getCanonicalPath();
                if (!dirFullPath.equals(rootFullPath)
                        && !dirFullPath.startsWith(rootFullPath + File.separator)) {
                    throw new RuntimeException("Directory in [DIRECTORY]"
                                               + " value is invalid.");
                }
                if (!dir.exists()) {
                    throw new RuntimeException(
                        "Requested directory[" + dir.getCanonicalPath()
                        + "] does not exist in the file system"
                    );
                }
                // base directory
                base = rootFullPath.substring(0, idx);
                // extract sub-service-list from virtualPath
                int sep = 1;
                // Emits one directory entry for each prefix of the search base and counts it. With
                // '/' as separator, "/bank/loan" yields "<D|/bank><D|/bank/loan>" and a count of
                // 2, while "/bank/" stops after "<D|/bank>".
                do {
                    if ((sep == -1) || (sep == virtualPath.length())) {
                        break;
                    }
                    sep = virtualPath.indexOf(File.separatorChar, sep);
                    svcs.append("<D|");
                    svcs.append((sep == -1) ? virtualPath : virtualPath.substring(0, sep++));
                    svcs.append('>');
                    count++;
                } while ((sep != virtualPath.length()));
 
            } else {
                // base directory
                base = rootFullPath.substring(0, idx);
            }
        }

        // Directories are always accepted. A file is accepted only if it has an info or class
        // extension, compared case-insensitively, and, when a keyword is given, only if isMatch
        // accepts its name.
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathName) {
                int idxExtension = pathName.getName().lastIndexOf(".");
                String extension = pathName.getName()
                                           .substring(idxExtension + 1);

                if (pathName.isDirectory()) {
                    return true;
                } else {
                    if ((keyword == null)
                            || isMatch(pathName.getName(), keyword)) {
                        if (extension.equalsIgnoreCase("info")) {
                            return true;
                        } else {
                            if (extension.equalsIgnoreCase("class")) {
                                return true;
                            }
                        }
                    }
                }

                return false;
            }
        });

        // Each accepted child counts once, and each subdirectory adds its own total in the loop
        // below.
        count += files.length;

        for (int i = 0; i < files.length; i++) {
            String name = files[i].getAbsolutePath();
            // The info path's length is cut from where base starts. With root
            // /opt/gr/svcinfo/bank, the file /opt/gr/svcinfo/bank/loan/a.info is listed as
            // "/loan/a.info".
            name = name.substring(name.indexOf(base)
                                  + getInfoPath().length());

            if (files[i].isDirectory()) {
                svcs.append("<D|");
                svcs.append(name);
                svcs.append('>');
                count += readServiceList(svcs, base, files[i], ++depth, keyword);
            } else {
                svcs.append("<I|");
                svcs.append(name);
                svcs.append('>');
            }
        }

        return count;
    }

    private boolean isMatch(String s, String exp) {
        // A blank pattern matches every name.
        if ((exp != null) && (exp.trim().length() < 1)) {
            return true;
        }

        // Only the part after the last separator is compared.
        s = s.substring(s.lastIndexOf(File.separatorChar) + 1);

        // "*word*" must be checked before the single-sided patterns
        if ((exp.length() > 1) && (exp.charAt(0) == '*') && (exp.charAt(exp.length() - 1) == '*')) {
            if (s.indexOf(exp.substring(1, exp.length() - 1)) != -1) {
                return true;
            }

            return false;
        }

        // A leading star means a suffix match, so "*.info" accepts "loan.info". A lone "*" accepts
        // every name here through an empty suffix.
        if (exp.charAt(0) == '*') {
            return s.endsWith(exp.substring(1));
        }

        if (exp.charAt(exp.length() - 1) == '*') {
            return s.startsWith(exp.substring(0, exp.length() - 1));
        }

        if (exp.equals("*")) {
            return true;
        }

        // Without stars the names compare case-insensitively, while the star forms above are
        // case-sensitive.
        return s.equalsIgnoreCase(exp);
    }

    public byte[] getServiceList2Byte() {
        return m_data;
    }

    public String getServiceList2String() throws IOException {
        String ret = null;
        int i = 0;
        // Returns null when the last load failed. Otherwise the bytes are decoded with the
        // platform default charset.
        if (m_data == null) {
            return null;
        }
        ByteArrayInputStream in = new ByteArrayInputStream(m_data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while ((i = in.read()) != -1) {
            out.write(i);
        }

        ret = out.toString();
        in.close();
        out.close();

        return ret;
    }

    public int getListCount() {
        return m_listCnt;
    }

    public String getInfoPath() {
        return m_infopath;
    }

    public void setInfoPath(String path) {
        m_infopath = path;
    }
}
