/*
 * A local HttpServer serves a download that breaks off early. The test checks that
 * PartnerHttpClient.downloadZip then throws IOException and leaves the target file closed. Open
 * files are counted through the /proc/self/fd links, so the check needs a system that provides
 * that directory.
 */
package cc.catalysts.eeuro.client;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The app data download. */
public class PartnerHttpClientTest {

    /** How many of this process's open files are the given file. */
    private static long openHandles(File file) throws IOException {
        // Each entry under /proc/self/fd is a symbolic link to what that descriptor refers to. An
        // entry whose link can't be read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().equals(file.getPath());
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void aDownloadCutOffHalfWayLeavesNoFileOpen() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // the connection drops after 10 of 1000 bytes
        server.createContext("/downloadExportedAppData/1", ex -> {
            // The handler announces 1000 bytes but sends only 10 before closing, so the client's
            // read ends short of the declared length.
            ex.sendResponseHeaders(200, 1000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[10]);
            out.flush();
            ex.close();
        });
        server.start();
        File zip = File.createTempFile("appdata", ".zip");
        try {
            new PartnerHttpClient("http://localhost:" + server.getAddress().getPort(), false)
                    .downloadZip("/downloadExportedAppData/1", zip.getPath());
            // Reaching this line means the short download produced no IOException.
            fail();
        } catch (IOException expected) {
        } finally {
            server.stop(0);
        }
        // The failed download must have released every handle on the zip file.
        assertEquals(0, openHandles(zip));
        zip.delete();
    }
}
