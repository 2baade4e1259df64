/*
 * Runs SiteProbe.check against a local TestSite whose status and body each test sets. An empty 503
 * counts as maintenance, while a 503 with an ordinary page counts as normal. A port with no
 * listener counts as unreachable. Each test instance gets its own site and stops it afterwards.
 */
package com.torvalor.contracting;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;

public class SiteProbeTest {

    private final TestSite site = newSite();

    private static TestSite newSite() {
        // A field initializer cannot throw the checked IOException, so it is wrapped in an
        // unchecked exception.
        try { return new TestSite(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @After
    public void stopSite() { site.stop(); }

    @Test
    public void normalPageIsNormal() {
        assertEquals(SiteProbe.Result.NORMAL, SiteProbe.check(site.url()));
    }

    @Test
    public void maintenancePageIsMaintenance() {
        site.body = TestSite.MAINTENANCE;
        assertEquals(SiteProbe.Result.MAINTENANCE, SiteProbe.check(site.url()));
    }

    @Test
    public void empty503IsMaintenance() {
        site.status = 503;
        site.body = "";
        assertEquals(SiteProbe.Result.MAINTENANCE, SiteProbe.check(site.url()));
    }

    @Test
    public void ordinary503IsNormal() {
        site.status = 503;
        assertEquals(SiteProbe.Result.NORMAL, SiteProbe.check(site.url()));
    }

    @Test
    public void nothingListeningIsUnreachable() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a port that nothing listens on.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        assertEquals(SiteProbe.Result.UNREACHABLE, SiteProbe.check("http://localhost:" + port + "/"));
    }
}
