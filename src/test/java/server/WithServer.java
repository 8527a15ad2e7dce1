package server;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that reaches the server stand-in: it runs for the whole class, where the app is pointed. */
public abstract class WithServer {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }
}
