package com.fenrivo.mmo.screens;

import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.network.MMONetwork;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Test helper: a second player on the game server, speaking the client's own packet list and
 * serialization, that records what it receives.
 */
final class Peer implements AutoCloseable {
    final List<Object> received = new CopyOnWriteArrayList<>();
    private final Client client = new Client(65536, 65536, ClientGS.getSerialization(MMONetwork.packetTypes));

    Peer(String host, int port, String login, String password) throws IOException {
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                received.add(object);
            }
        });
        client.start();
        client.connect(4500, host, port);
        client.sendTCP(new MMONetwork.PacketLoginPacket(login, password));
    }

    void send(Object packet) {
        client.sendTCP(packet);
    }

    /** The first packet received of the type that matches, waiting up to the given seconds, or null. */
    <T> T await(Class<T> type, Predicate<T> matches, float seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            for (Object packet : received) {
                if (type.isInstance(packet) && matches.test(type.cast(packet))) {
                    return type.cast(packet);
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Override
    public void close() {
        client.stop();
    }
}
