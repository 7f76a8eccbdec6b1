package com.fenrino.adas;

import java.io.OutputStream;

public class CommandUtil {
	/**
	 * Runs cmd in a shell, through su when root is true and through sh otherwise, and waits for it.
	 * Returns its exit value, or -1 when it cannot start.
	 */
	public static int exec(String cmd, boolean root) {
		try {
			Process p = Runtime.getRuntime().exec(root ? "su" : "sh");
			OutputStream os = p.getOutputStream();
			os.write((cmd + "\nexit\n").getBytes());
			os.close();
			return p.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
