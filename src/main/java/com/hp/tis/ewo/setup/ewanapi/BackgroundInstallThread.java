package com.hp.tis.ewo.setup.ewanapi;

import com.hp.tis.ewo.common.win32.Environment;
import com.hp.tis.ewo.global.logging.UniversalLogService;
import com.hp.tis.ewo.global.logging.UniversalLoggerFactory;
import com.hp.tis.ewo.setup.SetupContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JOptionPane;

/**
 * This thread is responsible for background installing the EWANAPI files.
 */
class BackgroundInstallThread extends Thread {
	// -------------------------------------------------------------------------------------------------------------------
	private static final UniversalLogService logger = UniversalLoggerFactory.getLogger(BackgroundInstallThread.class);

	private final File source;
	private final File target;
	boolean success = false;
	private final SetupContext context;

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Constructs a new instance of the Background Install Thread.
	 * 
	 * @param sourceDir
	 *            The source directory with the content to install
	 * @param targetDir
	 *            The target directory to move the content to
	 * @param context
	 *            The setup context
	 */
	public BackgroundInstallThread(String sourceDir, String targetDir, SetupContext context) {
		super("EWANAPIBackgroundInstallThread");
		this.source = new File(sourceDir);
		this.target = new File(targetDir);
		this.context = context;
	}

	// -------------------------------------------------------------------------------------------------------------------
	@Override
	public void run() {
		// The timeout from the context is in seconds and is converted to milliseconds here. The
		// deadline is fixed before the first copy attempt.
		long endTime = System.currentTimeMillis() + context.getTimeoutStillLocked() * 1000;

		// A missing or unreadable source directory gives null, and then nothing is installed and
		// success stays false.
		String[] children = source.list();
		if (children == null) {
			// no install required
			return;
		}

		int i;
		// find the ewanapi.exe if present
		for (i = 0; i < children.length; i++) {
			if (children[i].equalsIgnoreCase("ewanapi.exe")) {
				break;
			}
		}

		// Without ewanapi.exe in the source directory, no file is installed.
		if (i == children.length) {
			// no ewanapi.exe found
			return;
		}

		// Moving ewanapi.exe to the front makes it the first file copied, so a locked executable
		// stalls the whole run before any other file is replaced.
		if (i != 0) {
			// swap ewanapi.exe with the first element
			String temp = children[0];
			children[0] = children[i];
			children[i] = temp;
		}

		// now install all files in the installation directory
		// the ewanapi.exe will be installed first
		i = 0;
		while (i < children.length) {
			String filename = children[i];
			try {
				move(filename);
				// if we were able to move the file, move to the next
				i++;
			} catch (IOException e1) {
				// A failed copy is retried once a second for the same file until the deadline
				// passes.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// don't care
				}

				if (endTime < System.currentTimeMillis()) {
					// do not go on waiting for ever here. User has to shut down
					// the ewanapi application
					logger.debug("BackgroundInstallThread: Giving up, maximum time exceeded");

					JOptionPane.showMessageDialog(null,
							context.getResourceString("installer.ewanapi.error.timeouttargetstilllocked"),
							context.getResourceString("installer.ewanapi.dialog.title.error"), JOptionPane.ERROR_MESSAGE);

					// we failed
					return;
				}
				// try again
			}
		}
		// all files were successfully moved.
		if (!source.delete()) {
			// A source directory that cannot be deleted, for example because it is not empty, is
			// scheduled for deletion when the JVM exits.
			source.deleteOnExit();
		}

		success = true;

		// Tell all windows that we changed the environment
		Environment.broadcastUpdate();

		// Let the user know that we successfully got all files
		JOptionPane.showMessageDialog(null, context.getResourceString("installer.ewanapi.dialog.install.successafterlock"),
				context.getResourceString("installer.ewanapi.dialog.title.success"), JOptionPane.INFORMATION_MESSAGE);

	}

	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Moves a file from the source to the destination directory.
	 * 
	 * @param filename
	 *            The name of the file to move
	 * @throws IOException
	 *             Thrown if the install move could not successfully be performed.
	 */
	private void move(String filename) throws IOException {
		// Copies the file and then deletes the source, and the copy always comes first. An
		// IOException while opening or copying propagates to the caller, so the same file is
		// retried, but errors on close are ignored.
		File tempSource = new File(source, filename);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(tempSource);
			out = new FileOutputStream(new File(target, filename));

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			logger.debug("Moved   " + filename);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (IOException e) {
			}
		}
		if (tempSource.delete()) {
			logger.debug("Deleted " + filename);
		} else {
			logger.debug("Error   " + filename + "not deleted!");
			// A source file that cannot be deleted still counts as moved.
			tempSource.deleteOnExit();
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Method to obtain a flag indicating if the setup was successful or not.
	 * @return True if the setup was successful.
	 */
	public boolean isSuccess() {
	  return success;
	}
  
}
