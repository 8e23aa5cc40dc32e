/*
 * Checks that the service starts with its open platforms and that the operator actions posted
 * through the REST endpoints change the database row, the manager's caches and the frames the
 * upper-platform peer sees. The first test uses the platform row the base class inserts before the
 * context starts. The second builds its own platform and walks it through close, open, start-main
 * and stop-main, in that order. It then posts the same actions for an id that has no row at all.
 */
package com.zw.eureka809;

import java.net.Socket;

import org.junit.jupiter.api.Test;

import stubs.UpperPlatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartAndManagementTest extends T809TestBase {

    @Test
    void startLoadsOpenPlatformsLogsInAndListensOnBothSlavePorts() throws Exception {
        // The peer and its row are set up in the base class's static block, so this login comes
        // from the service's own startup, with no REST call.
        assertTrue(START_PEER.awaitLogin(20000));
        assertNotNull(manager.getT809PlatFormByPlatId(START_ID));
        assertNotNull(awaitTrue(() -> Integer.valueOf(1).equals(column(START_ID, "main_status")), 10000));
        // Each connect proves something is listening on a slave port picked by freePort; a refused
        // connection throws and fails the test.
        new Socket("127.0.0.1", port2013).close();
        new Socket("127.0.0.1", port2019).close();
    }

    @Test
    void closeOpenStartAndStopMain() throws Exception {
        String id = "mgmt" + RUN;
        UpperPlatform up = platform(id, 0, "pass1234", true);
        awaitFrame(up, "slave", 0x9002);
        assertNotNull(awaitTrue(() -> Integer.valueOf(1).equals(column(id, "branch_status")), 10000));

        post(id, "close");
        assertNull(manager.getPlatformInfoByPlateId(id));
        assertFalse(manager.getAllPlatformIdList().contains(id));
        for (String c : new String[] {"main_status", "main_client", "branch_status", "server_status"}) {
            // The third argument names the column in a failure message, since four columns are
            // checked in one loop.
            assertEquals(0, column(id, c), c);
        }
        // 0x1008 tells the upper platform on the slave link that the links close
        awaitFrame(up, "slave", 0x1008);

        post(id, "open");
        assertEquals(1, column(id, "server_status"));
        assertEquals(1, manager.getT809PlatformParamByPlateId(id).getServerStatus());

        // the closed link's entry stays until selfCheck drops it, so the 30 s task may be the one that connects
        post(id, "start-main");
        // 70 seconds leaves room for more than one 30-second period.
        assertNotNull(nextFrame(up, "main", 0x1001, 70000));
        assertNotNull(awaitTrue(() -> Integer.valueOf(1).equals(column(id, "main_status")), 15000));

        post(id, "stop-main");
        awaitFrame(up, "main", 0x1003);
        assertEquals(2, column(id, "main_client"));

        // Actions on an id with no row must neither create a row nor leave a cached parameter
        // behind.
        String unknown = "none" + RUN;
        post(unknown, "close");
        post(unknown, "start-main");
        post(unknown, "stop-main");
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM t809_platform WHERE id = ?", Integer.class, unknown));
        assertNull(manager.getT809PlatformParamByPlateId(unknown));
    }
}
