/**
 * Stand-in for a Windows host (stubs/java): starts the installer in a JVM that reports a Windows
 * os.name, so its Windows branch runs on this machine. The JDK picks its process and socket code
 * by os.name, so both are set up first and only then is os.name changed.
 */
public class WindowsLauncher {
	public static void main(String[] args) throws Exception {
		Class.forName("java.lang.ProcessImpl");
		java.nio.channels.SocketChannel.open().close();
		System.setProperty("os.name", "Windows XP");
		PatchForReplaceApacheTomcat.main(args);
	}
}
