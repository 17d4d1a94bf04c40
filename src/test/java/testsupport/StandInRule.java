package testsupport;

import org.junit.rules.ExternalResource;

import standin.ServerStandIn;

/** Runs the server stand-in for one test. */
public final class StandInRule extends ExternalResource {
    public ServerStandIn server;

    @Override
    protected void before() throws Throwable {
        server = ServerStandIn.start();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
