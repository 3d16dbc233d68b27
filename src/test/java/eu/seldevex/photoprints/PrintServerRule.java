package eu.seldevex.photoprints;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import printserver.PrintServer;

/**
 * Starts the print server stand-in in the test's process on 127.0.0.1 and a free port, over a
 * copy of its sample folder, and points the app's server and ping settings at this machine.
 */
public class PrintServerRule extends ExternalResource {

    private final TemporaryFolder mTemp = new TemporaryFolder();
    private File mFolder;
    private String mAddress;
    private PrintServer mServer;
    private String mDefaultServer, mDefaultPing;

    @Override
    protected void before() throws Throwable {
        mTemp.create();
        mFolder = mTemp.newFolder("printserver");
        Path sample = new File("stubs/printserver/data").toPath();
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                if (Files.isRegularFile(path)) {
                    Path target = mFolder.toPath().resolve(sample.relativize(path).toString());
                    Files.createDirectories(target.getParent());
                    Files.copy(path, target);
                }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mServer = PrintServer.start(InetAddress.getByName("127.0.0.1"), port, mFolder, "Kiosk-1");
        mAddress = "http://127.0.0.1:" + port;
        mDefaultServer = System.getProperty("photoprints.server");
        mDefaultPing = System.getProperty("photoprints.ping");
        System.setProperty("photoprints.server", mAddress);
        System.setProperty("photoprints.ping", "127.0.0.1");
    }

    @Override
    protected void after() {
        stop();
        restore("photoprints.server", mDefaultServer);
        restore("photoprints.ping", mDefaultPing);
        mTemp.delete();
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    /** Stops the server early, for the tests of what the app does when it doesn't answer. */
    public void stop() {
        if (mServer != null) mServer.stop();
        mServer = null;
    }

    /** The server's folder: html/ holds what it serves, queue<N>/ and transfer/ what it received. */
    public File getFolder() {
        return mFolder;
    }

    public String getAddress() {
        return mAddress;
    }
}
