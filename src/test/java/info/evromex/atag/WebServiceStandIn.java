/*
 * A JUnit ExternalResource that starts a Python server process before a test class and stops it
 * afterwards. before builds the command from a certificate folder property and a fresh temporary
 * data folder, sends all output to a log, and polls that log for "ready".
 */
package info.evromex.atag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * Runs stubs/webservice/server.py on port 443 for a test class. The JVM reaches it through the
 * hosts file and the trust store that pom.xml gives surefire.
 */
public class WebServiceStandIn extends ExternalResource {
    private Process process;

    @Override
    protected void before() throws IOException {
        String certs = System.getProperty("webservice.dir", "target/webservice");
        // A fresh data folder per class, so records from other classes do not carry over.
        File data = Files.createTempDirectory("webservice").toFile();
        File log = new File(data, "server.log");
        process = new ProcessBuilder("python3", "stubs/webservice/server.py", "--port", "443",
                "--cert", certs + "/server.pem", "--key", certs + "/server.key", "--data", data.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        // It polls up to 200 times at 100 ms (about 20 seconds) and stops early if the process
        // dies.
        for (int i = 0; i < 200 && process.isAlive(); i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath())).contains("ready")) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The log is included so the cause of a failed start is visible.
        throw new IOException("web services stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
    }

    @Override
    protected void after() {
        process.destroy();
        try {
            // Waiting for exit frees port 443 before the next class starts its server.
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
    }
}
