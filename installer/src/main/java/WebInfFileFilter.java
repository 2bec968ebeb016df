/*
 * Chooser filter described as a WEB-INF folder filter; accept returns true for every file, so each
 * entry stays listed.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

class WebInfFileFilter extends FileFilter {
	private final InstallerDirListener installerDirListener;

	WebInfFileFilter(InstallerDirListener aInstallerDirListener) {
		installerDirListener = aInstallerDirListener;
	}

	@Override
	public boolean accept(File aFileDir) {
		return true;
	}

	@Override
	public String getDescription() {
		return "WEB-INF 폴더";
	}

}
