/*
 * Runs an interactive console installer that asks for an install directory, a second home
 * directory, a Java home and a character encoding, then unpacks the jar it runs from into the
 * install directory. The static INFO vector holds the answers in stage order, and the unpack and
 * post-install steps read them back by position. main drives the stages through processStage and
 * repeats a stage until it returns 1. After the last stage, postInstall fills in the startup and
 * shutdown script templates for the current OS and creates the bin, log and svcinfo directories.
 */
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Install {
	/**
	 * Size of the copy buffer used for each zip entry in unZip.
	 */
	private static final int BUFFER = 2048;
	/**
	 * Answers in stage order: index 0 is the install directory (File), 1 the TORRIVEL home (File),
	 * 2 the Java home (upper-cased String), 3 the encoding (String); postInstall and the shell
	 * writers cast by these positions.
	 */
	private static final Vector INFO = new Vector();

	private static final ArrayList IP = new ArrayList();

	/**
	 * Prompt text per stage; its length bounds the loop in main, and each index matches a case in
	 * processStage.
	 */
	private static final String[] STAGE = {
		"Install directory > ",
		"TORRIVEL install directory > ",
		"JAVA_HOME > ",
		"File encoding (Default encoding : EUC-KR) >",
		"Press ENTER to verify information you specifed.",
		"Are you sure to install?  (y/n) > ",
	};
	/**
	 * Last percentage passed to setStatus; it starts at 0, so a 0% value is never drawn.
	 */
	private int beforeRatio;
	/**
	 * Last progress text printed; its length sets how many backspaces the next update emits.
	 */
	private String beforeCaret = "";
	/** standard input: every prompt reads through this one reader, so no buffered line is lost */
	private final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * Manifest entry name, compared against upper-cased entry names so the jar's manifest is not
	 * extracted.
	 */
	private final String MANIFEST = "META-INF/MANIFEST.MF";

	/**
	 * Returns 1 when the stage's input is accepted and 0 to make main ask the same question again;
	 * stages 0 to 3 each add exactly one INFO entry on success, which keeps the indexes used later
	 * aligned.
	 */
	private int processStage(int stage, String input) throws Exception {
		int ret = 0;
		switch (stage) {
			case 0:
				ret = prepareDirectory(input);
				break;
			case 1:
				ret = verifyTorrivelHome(input);
				break;			
			case 2:
				ret = verifyJavaHome(input);
				break;
			case 3:
				ret = verifyCharacterSet(input);
				break;
			case 4:
				ret = verifyInformation(input);
				break;
			case 5:			
				ret = unpack(input);
				break;
		}
		return ret;
	}
	
	private int verifyJavaHome(final String input) {
		if (input.trim().equals("")) {
			return 0;
		}
		INFO.add(input.toUpperCase());
		return 1;
	}
	
	/**
	 * Always succeeds: a blank answer stores EUC-KR, anything else is stored upper-cased.
	 */
	private int verifyCharacterSet(final String input) {
		if (input.trim().equals("")) {
			INFO.add("EUC-KR");
		} else {
			INFO.add(input.toUpperCase());
		}
		return 1;
	}

	private int verifyTorrivelHome(final String input) {
		if (input.trim().equals("")) {
			return 0;
		}
		final File f = new File(input);
		INFO.add(f);
		return 1;
	}

	/**
	 * Derives the jar path from the URL of this class, e.g.
	 * "jar:file:/opt/setup.jar!/Install.class" gives "/opt/setup.jar" by cutting the "jar:file:"
	 * prefix and everything from "!/"; this holds only when the class is loaded from a jar on the
	 * system class path.
	 */
	private String getJarFileName() throws UnsupportedEncodingException {
		final String myClassName = getClass().getName()+".class";
		final URL urlJar = ClassLoader.getSystemResource(myClassName);
		String urlStr = new String(urlJar.toString().getBytes(), "8859_1");
		urlStr = URLDecoder.decode(urlStr);
		final int from = "jar:file:".length();
		final int to = urlStr.indexOf("!/");
		return urlStr.substring(from, to);
	}

	/**
	 * On an existing path, a blank or N answer rejects the directory and any other answer
	 * proceeds; on a missing path only Y (any case) creates it.
	 */
	private int prepareDirectory(final String input) throws Exception {
		if (input.trim().equals("")) {
			return 0;
		}
		final File f = new File(input);
		String answer;
		if (f.exists()) {
			answer =
				readPrompt(
					"\""
						+ input
						+ "\" exists on your machine. proceed anyway(y/n)? ");
			if (answer.trim().equals("") || "N".equalsIgnoreCase(answer)) {
				return 0;
			}
		} else {
			answer =
				readPrompt(
					"\""
						+ input
						+ "\" does not exist on your machine. create it(y/n)? ");
			if (!("Y".equalsIgnoreCase(answer))) {
				return 0;
			} else {
				f.mkdirs();
			}
		}
		INFO.add(f);
		return 1;
	}

	/**
	 * Prints the four INFO entries and always returns 1, so pressing ENTER or typing anything
	 * other than exit or N moves on.
	 */
	private int verifyInformation(final String input) throws Exception {
		System.out.println("\n\t***** Installation Information *****\n");
		System.out.println("	Installation directory: "+INFO.get(0));
		System.out.println("	TORRIVEL home: "+INFO.get(1));
		System.out.println("	JAVA_HOME: "+INFO.get(2));
		System.out.println("	Characterset encoding and decoding: "+INFO.get(3));
		System.out.println("\n");
		return 1;
	}

	/**
	 * An N answer never gets here because main treats it as an exit request; Y extracts the jar
	 * into INFO[0], and any other text returns 0 so the question repeats.
	 */
	private int unpack(final String input) throws Exception {
		if (input.trim().equals("")) {
			return 0;
		}
		if ("Y".equalsIgnoreCase(input)) {
			final File f = (File) INFO.get(0);
			// Scale header for the progress bar drawn by setStatus during unZip.
			System.out.println("0    50  100");
			System.out.println("+---+---+");
			unZip(getJarFileName(), f);
			return 1;
		}
		return 0;
	}

	/**
	 * Reads the templates from bin, so it relies on unpack having already extracted them; the bin
	 * check below only matters after that.
	 */
	private void postInstall() throws Exception {
		boolean isWindowsOS = false;
		if (System.getProperty("os.name").startsWith("Windows")) {
			isWindowsOS = true;
		}
		final File installDir = (File) INFO.get(0);
		final String installPath = installDir.getCanonicalPath();
		final File torrivelHome = (File) INFO.get(1);
		final String torrivelPath = torrivelHome.getCanonicalPath();
		final String javaPath = (String) INFO.get(2);
		final String characterset = (String) INFO.get(3);
		if (isWindowsOS) {
			makeWindowsShell(installPath, torrivelPath, javaPath, characterset);
		} else {
			makeUnixShell(installPath, torrivelPath, javaPath, characterset);
		}
		final File bin = new File(installPath+File.separator+"bin");
		if (!bin.exists()) {//directory not exists	
			if (!bin.mkdirs()) {//if fail to create
				throw new Exception(installPath+"/bin directory is not available.");
			}
		}
		final File log = new File(installPath+File.separator+"log");
		if (!log.exists()) {//directory not exists	
			if (!log.mkdirs()) {//if fail to create
				throw new Exception(installPath+"/log directory is not available.");
			}
		}
		final File svcinfo = new File(installPath+File.separator+"svcinfo");
		if (!svcinfo.exists()) {//directory not exists	
			if (!svcinfo.mkdirs()) {//if fail to create
				throw new Exception(installPath+"/svcinfo directory is not available.");
			}
		}
	}

	/**
	 * Fills startup_sh and shutdown_sh with the home path ({1}) and encoding ({2}), writes
	 * startup.sh and shutdown.sh, and deletes both the Unix and Windows templates plus
	 * setclasspath.bat; the Java path is not substituted here.
	 */
	private void makeUnixShell(final String installPath, final String torrivelPath, final String javaPath, final String characterset) throws IOException {
		File f = new File((File) INFO.get(0), "bin"+File.separatorChar+"setclasspath.bat");
		if (f.exists()) {
			f.delete();
		}
		File startupFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"startup_sh");
		
		InputStream is = new FileInputStream(startupFile);
		// Sizes the buffer from available() and reads once, taking the whole template in one read.
		byte [] buf = new byte[is.available()];
		is.read(buf);
		is.close();
		String startupShell = new String(buf);
		startupShell = replace(startupShell, "{1}", torrivelPath);
		startupShell = replace(startupShell, "{2}", characterset);
		OutputStream os = new FileOutputStream(new File((File) INFO.get(0), "bin"+File.separatorChar+"startup.sh"));
		os.write(startupShell.getBytes());
		os.close();
		startupFile.delete();
		startupFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"startup_bat");
		startupFile.delete();

		File shutdownFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown_sh");
		
		is = new FileInputStream(shutdownFile);
		buf = new byte[is.available()];
		is.read(buf);
		is.close();
		String shutdownShell = new String(buf);
		shutdownShell = replace(shutdownShell, "{1}", torrivelPath);
		shutdownShell = replace(shutdownShell, "{2}", characterset);
		os = new FileOutputStream(new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown.sh"));
		os.write(shutdownShell.getBytes());
		os.close();
		shutdownFile.delete();
		shutdownFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown_bat");
		shutdownFile.delete();	
	}

	/**
	 * Mirror of makeUnixShell for Windows: also substitutes {0} with the Java path, ends each
	 * script with CRLF, and removes the Unix templates and setclasspath.sh.
	 */
	private void makeWindowsShell(final String installPath, final String torrivelPath, final String javaPath, final String characterset) throws IOException {
		File f = new File((File) INFO.get(0), "bin"+File.separatorChar+"setclasspath.sh");
		if (f.exists()) {
			f.delete();
		}
		File startupFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"startup_bat");
		
		InputStream is = new FileInputStream(startupFile);
		byte [] buf = new byte[is.available()];
		is.read(buf);
		is.close();
		String startupShell = new String(buf);
		startupShell = replace(startupShell, "{0}", javaPath);
		startupShell = replace(startupShell, "{1}", torrivelPath);
		startupShell = replace(startupShell, "{2}", characterset);
		OutputStream os = new FileOutputStream(new File((File) INFO.get(0), "bin"+File.separatorChar+"startup.bat"));
		os.write(startupShell.getBytes());
		os.write("\r\n".getBytes("8859_1"));
		os.close();

		startupFile.delete();
		startupFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"startup_sh");
		startupFile.delete();

		File shutdownFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown_bat");
		
		is = new FileInputStream(shutdownFile);
		buf = new byte[is.available()];
		is.read(buf);
		is.close();
		String shutdownShell = new String(buf);
		shutdownShell = replace(shutdownShell, "{0}", javaPath);
		shutdownShell = replace(shutdownShell, "{1}", torrivelPath);
		shutdownShell = replace(shutdownShell, "{2}", characterset);
		os = new FileOutputStream(new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown.bat"));
		os.write(shutdownShell.getBytes());
		os.write("\r\n".getBytes("8859_1"));
		os.close();
		shutdownFile.delete();
		shutdownFile = new File((File) INFO.get(0), "bin"+File.separatorChar+"shutdown_sh");
		shutdownFile.delete();	
	}

	/**
	 * Replaces every occurrence left to right without rescanning inserted text, e.g. "a{1}b{1}"
	 * with "X" gives "aXbX"; text without the pattern comes back unchanged.
	 */
	private String replace(final String text, final String pattern, final String replacement) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		while ((e = text.indexOf(pattern, s)) >= 0) {
			result.append(text.substring(s, e));
			result.append(replacement);
			s = e + pattern.length();
		}
		result.append(text.substring(s));
		return result.toString();
	}

	private void setStatus(final int current, final int max) {
		// Truncating integer percentage, e.g. current 3 of max 7 gives 42.
		int ratio = (int) ((double)current/max*100);
		if (beforeRatio == ratio) {
			return;
		}
		// Only even percentages are drawn; odd ones still update beforeRatio below.
		if (ratio%2==0) {
			final String caret = "#("+ratio+"%)";
			// Backs up over all but the first character of the previous text, so its "#" stays and
			// the marks grow into a bar, e.g. after "#(40%)" five backspaces leave "#" before
			// "#(42%)" is printed.
			for (int i=0; i < (beforeCaret.length()-1); i++) {
				System.out.print('\b');
			}
			System.out.print(caret);
			beforeCaret = caret;
		}
		beforeRatio = ratio;
	}

	/**
	 * Copies every file entry of the archive under dir, creating parent directories as needed;
	 * directory entries, this class file and the manifest are skipped.
	 */
	public void unZip(final String zipFile, final File dir) throws IOException{
		ZipFile zf = new ZipFile(zipFile);
		int size = zf.size();
		final Enumeration e = zf.entries();
		final String myClassName = getClass().getName()+".class";
		InputStream in = null;
		FileOutputStream out = null;

		byte [] buf = new byte[BUFFER];

		int nRead;
		ZipEntry entry;
		String pathname;
		File outFile;
		File parent;
		// Counts with size rather than hasMoreElements; skipped entries still count toward the
		// total passed to setStatus, so the bar can finish below 100%.
		for (int i=0; i < size; i++) {
			entry = (ZipEntry) e.nextElement();
			if (!entry.isDirectory()) {
				pathname = entry.getName();
				if (myClassName.equals(pathname) || MANIFEST.equals(pathname.toUpperCase())) {
					continue;
				} else {
					setStatus(i+1, size);
					in = zf.getInputStream(entry);
					outFile = new File(dir, pathname);
					parent = outFile.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					out = new FileOutputStream(outFile);
					while (true) {
						nRead = in.read(buf, 0, buf.length);
						// A read of zero or less ends the copy of this entry.
						if (nRead <= 0) {
							break;
						} else {
							out.write(buf, 0, nRead);
						}
					}
					out.close();
					in.close();
				}
			} else {
				continue;
			}
		}
		zf.close();
	}

	/**
	 * The stage index only advances when processStage returns 1, so a rejected answer asks the
	 * same question again; any exception, including end of input, is printed and ends the program
	 * without the post-install step.
	 */
	public static void main(final String [] args) {
		System.out.println("");
		System.out.println("\n=========[ Tool Server[ServiceManager] Installation ]=============");
		System.out.println("\n  Welcome to Service Manager Setup program.");
		System.out.println("  This program will install ServiceManager on your machine.");
		System.out.println("  Install process consists of several steps.");
		System.out.println("  If you wish to exit, just type \"exit\".");
		System.out.println("  ");
		System.out.println("  If you want contact us, Call 000-000-0000, 000-000-0001");
		System.out.println("  Homepage : http://www.vendor.example\n");
		System.out.println("===============================================================\n");
		final Install install = new Install();
		try {
			int i = 0;
			while (i < STAGE.length){
				String input = install.readPrompt("["+(i+1)+"] "+STAGE[i]);
				// Typing exit or N at any stage asks for confirmation; Y ends the program with
				// status 0, and anything else repeats the current stage.
				if (input.equalsIgnoreCase("exit")||input.equalsIgnoreCase("N")) {
					input = install.readPrompt("Aure you sure to exit? (Y/N) : ");
					if (input.equalsIgnoreCase("y")) {
						System.out.println("\nInstaller is terminated!");
						System.exit(0);
					} else {
						continue;
					}
				}
				int ret = install.processStage(i, input);
				if (ret==0) {
					continue;
				}
				i++;
			}
			install.postInstall();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Turns a closed input stream into an EOFException so the prompt loops in main cannot keep
	 * spinning on null input.
	 */
	private String readPrompt(final String prompt) throws IOException {
		System.out.print(prompt);
		final String line = reader.readLine();
		if (line == null) throw new EOFException("end of input");
		return line;
	}
}
