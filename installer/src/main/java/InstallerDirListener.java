/*
 * Lets the user pick an install directory in a directory-only chooser that opens in the working
 * directory. On approval, the selected folder's canonical path is copied into both the given label
 * and the installer's install-directory label, but only when the path ends in "WEB-INF".
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

/** 설치폴더 리스너 */
class InstallerDirListener implements ActionListener {
	private final Installer installer;
	private final JLabel dirLabel;

	InstallerDirListener(Installer aInstaller, JLabel aDirLabel) {
		installer = aInstaller;
		dirLabel = aDirLabel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final JFileChooser dialog = new JFileChooser(System.getProperty("user.dir"));
		dialog.setDialogTitle("설치폴더검색");
		dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dialog.setFileFilter(new WebInfFileFilter(this));
		final int nCheck = dialog.showOpenDialog(installer);
		try {
			if (nCheck == JFileChooser.APPROVE_OPTION) {
				// The canonical form resolves relative parts, so the WEB-INF suffix check sees the
				// real folder name; an IOException goes to the catch below.
				final String absolutePath = dialog.getSelectedFile().getCanonicalPath();
				// only a WEB-INF folder is taken as the install directory
				if (absolutePath.endsWith("WEB-INF")) {
					dirLabel.setText(absolutePath);
					installer.lblInstallDir.setText(absolutePath);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
