// Stand-in for the UDP push server that OnlineService talks to: a small UDP server on loopback, in
// UDPByteBuffer's encoding. A login (id 1, then the account) is answered with id 1, state 1 and the
// account; a ping (id 2) with id 2, state 1 and "pong"; any other id gets no answer.
// Run on its own: java -cp target/classes com.fast.stubs.UdpPushServer [port]
package com.fast.stubs;

import com.ixnevio.io.UDPByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpPushServer {
    private final DatagramSocket socket;

    public UdpPushServer(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "udp-push-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[64 * 1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                UDPByteBuffer in = new UDPByteBuffer(packet.getData(), packet.getOffset(), packet.getLength());
                int msgId = in.readUDPNumber();
                UDPByteBuffer out = new UDPByteBuffer().writeUDPNumber(msgId);
                if (msgId == 1) {
                    out.writeUDPNumber(1).writeUDPUTF(in.readUDPUTF());
                } else if (msgId == 2) {
                    out.writeUDPNumber(1).writeUDPUTF("pong");
                } else {
                    continue;
                }
                byte[] reply = out.toArray();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    System.out.println("udp push stand-in: " + e);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        UdpPushServer server = new UdpPushServer(args.length > 0 ? Integer.parseInt(args[0]) : 9876);
        System.out.println("udp push stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
