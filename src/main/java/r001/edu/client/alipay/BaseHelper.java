/*
 * Changes a file's mode by running the system chmod program with the given mode and path.
 */
package r001.edu.client.alipay;

import java.io.IOException;

/**
 * Only the file-mode helper the installers use.
 */
public class BaseHelper {

	/** 修改文件权限，如 chmod("777", path) */
	public static void chmod(String mode, String path) {
		try {
			// waitFor blocks until chmod exits, so the mode is set before the caller continues;
			// the exit code is ignored.
			Runtime.getRuntime().exec(new String[] { "chmod", mode, path }).waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
