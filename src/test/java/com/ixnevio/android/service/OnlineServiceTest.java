/*
 * Tests the UDP push service, its connection class and its byte buffer. The first test runs the
 * full path: Push starts OnlineService with a START command, and the service connects to a local
 * stub push server, logs in and pings, while a datagram from another socket is ignored. The
 * remaining tests use UDPConnect against a plain socket to check dispatch by message id, the
 * buffer's write and read round trip, and the log line from a send made before connecting. islogin
 * is a static flag, so each test that reads it resets it first.
 */
package com.ixnevio.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fast.mixsdk.push.Push;
import com.fast.stubs.UdpPushServer;
import com.fastsdk.bridge.FastUnityContext;
import com.fastsdk.bridge.Poll;
import com.ixnevio.io.UDPByteBuffer;
import com.ixnevio.service.LoginHandler;
import com.ixnevio.udp.UDPConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {

    /**
     * Results are observed through log lines under the udp tag, matched on the whole message.
     */
    private static boolean udpLogged(String msg) {
        return ShadowLog.getLogsForTag("udp").stream().anyMatch(l -> l.msg.equals(msg));
    }

    private static void send(DatagramSocket from, int port, UDPByteBuffer buffer) throws Exception {
        byte[] bytes = buffer.toArray();
        from.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }

    @Test
    public void udpPushLogsInAndPingsAndIgnoresOtherSenders() throws Exception {
        // Clearing the static singleton makes getInstance below build a new Push.
        ReflectionHelpers.setStaticField(Push.class, "push", null);
        OnlineService.islogin = false;
        // Port 0 lets the stub pick a free port.
        UdpPushServer server = new UdpPushServer(0);
        FastUnityContext activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        Push.getInstance().UDPPush("127.0.0.1", String.valueOf(server.getPort()), "player1");
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("START", intent.getStringExtra("CMD"));
        ServiceController<OnlineService> controller = Robolectric.buildService(OnlineService.class, intent).create().startCommand(0, 1);
        // Returns once login completes, after which the udp log must contain the player name that
        // was sent.
        Poll.until(() -> OnlineService.islogin, 5000);
        assertTrue(udpLogged("player1"));

        // Reset so that a login accepted from the wrong sender would show up as true again.
        OnlineService.islogin = false;
        UDPConnect connect = ReflectionHelpers.getField(controller.get(), "connect");
        try (DatagramSocket other = new DatagramSocket()) {
            // A login with state 1 and the name intruder, sent straight to the service's local
            // port from a socket that is not the push server.
            send(other, connect.getLocalPort(), new UDPByteBuffer().writeUDPNumber(OnlineService.MSG_LOGIN).writeUDPNumber(1).writeUDPUTF("intruder"));
        }
        // Waiting for a pong, up to PING_INTERVAL seconds plus 3 of slack, gives the forged packet
        // time to be handled before the checks that it changed nothing.
        Poll.until(() -> udpLogged("pong"), (OnlineService.PING_INTERVAL + 3) * 1000);
        assertFalse(OnlineService.islogin);
        assertFalse(udpLogged("intruder"));
        controller.destroy();
        server.stop();
    }

    @Test
    public void bufferReadsBackWhatWasWritten() {
        // Covers a negative number, a string with non-ASCII characters, the largest int and an
        // empty string.
        byte[] bytes = new UDPByteBuffer().writeUDPNumber(-5).writeUDPUTF("玩家 one").writeUDPNumber(Integer.MAX_VALUE)
                .writeUDPUTF("").toArray();
        // Three leading padding bytes check that the buffer honours a non-zero start offset and
        // the given length.
        byte[] framed = new byte[bytes.length + 3];
        System.arraycopy(bytes, 0, framed, 3, bytes.length);
        UDPByteBuffer buffer = new UDPByteBuffer(framed, 3, bytes.length);
        assertEquals(-5, buffer.readUDPNumber());
        assertEquals("玩家 one", buffer.readUDPUTF());
        assertEquals(Integer.MAX_VALUE, buffer.readUDPNumber());
        assertEquals("", buffer.readUDPUTF());
    }

    @Test
    public void loginStateOtherThanOneLeavesIsloginAndUnknownIdIsIgnored() throws Exception {
        OnlineService.islogin = false;
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            UDPConnect connect = new UDPConnect("127.0.0.1", server.getLocalPort());
            connect.connect();
            List<Integer> states = new ArrayList<>();
            connect.setHandler(OnlineService.MSG_LOGIN, (c, b) -> states.add(b.readUDPNumber()));
            connect.setHandler(OnlineService.MSG_PING, new LoginHandler());
            // This first send only tells the plain socket the client's port, so replies can be
            // addressed back to it.
            connect.send(new UDPByteBuffer().writeUDPNumber(OnlineService.MSG_LOGIN));
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            server.receive(packet);
            int clientPort = packet.getPort();

            // Id 99 has no handler, so it must be dropped without reaching the LOGIN handler.
            send(server, clientPort, new UDPByteBuffer().writeUDPNumber(99).writeUDPNumber(1));
            connect.recive();
            assertTrue(states.isEmpty());
            // A ping carrying state 0, handled by LoginHandler, must leave islogin false.
            send(server, clientPort, new UDPByteBuffer().writeUDPNumber(OnlineService.MSG_PING).writeUDPNumber(0));
            connect.recive();
            assertFalse(OnlineService.islogin);
            // Only a message with the LOGIN id reaches its handler, which records state 1.
            send(server, clientPort, new UDPByteBuffer().writeUDPNumber(OnlineService.MSG_LOGIN).writeUDPNumber(1));
            connect.recive();
            assertEquals(List.of(1), states);
            connect.close();
        }
    }

    @Test
    public void sendBeforeConnectIsLogged() throws Exception {
        // The connection was never opened, so the send should fail and log a line beginning with
        // send failed. The log is polled for that line.
        new UDPConnect("127.0.0.1", 9).send(new byte[]{1});
        Poll.until(() -> ShadowLog.getLogsForTag("udp").stream().anyMatch(l -> l.msg.startsWith("send failed")), 5000);
    }
}
