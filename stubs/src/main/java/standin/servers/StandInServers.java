// Stand-in for the maker's servers as one process: the community API and map server over HTTP, the relay over WebSocket, all on 127.0.0.1.
package standin.servers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Starts the stand-ins on 127.0.0.1: one HTTP port for the community API ({@code /community/...})
 * and the map server ({@code /emote/convert}, {@code /gif/resolve}, {@code /media/...}), the relay's
 * Discord side ({@code /bridge/say}, {@code /bridge/log}), and one
 * WebSocket port for the relay ({@code /party}, {@code /voice}). Port 0 picks a free port.
 *
 * <p>{@code main [httpPort [relayPort]]} (defaults 8765 and 8766) prints the URL settings to use.
 */
public final class StandInServers implements AutoCloseable {
    public final CommunityServer community;
    public final MapServer map;
    public final RelayServer relay;
    public final ClaudeApi claude = new ClaudeApi();
    private final HttpServer http;

    public StandInServers(int httpPort, int relayPort) throws IOException, InterruptedException {
        community = new CommunityServer(0L);
        map = new MapServer(community);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/community", community::handle);
        http.createContext("/", map::handle);
        http.createContext("/v1/messages", claude::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t; }));
        http.start();
        if (relayPort == 0) relayPort = freePort();
        relay = new RelayServer(relayPort, community);
        relay.setDaemon(true);
        relay.start();
        relay.started.await();
        http.createContext("/bridge", relay::handleBridge);
    }

    /** {@code http://127.0.0.1:PORT/community}, the {@code communityEndpointUrl} setting. */
    public String communityUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/community"; }
    /** {@code http://127.0.0.1:PORT}, the {@code mapServerUrl} setting. */
    public String mapUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
    /** {@code http://127.0.0.1:PORT/v1/messages}, the {@code devClaudeApiUrl} setting. */
    public String claudeUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/messages"; }
    /** {@code ws://127.0.0.1:PORT/party}, the {@code partyRelayUrl} setting (voice uses {@code /voice}). */
    public String relayUrl() { return "ws://127.0.0.1:" + relay.getPort() + "/party"; }

    @Override public void close() {
        http.stop(0);
        try { relay.stop(500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { return s.getLocalPort(); }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int relayPort = args.length > 1 ? Integer.parseInt(args[1]) : 8766;
        StandInServers s = new StandInServers(httpPort, relayPort);
        System.out.println("Stand-in servers on 127.0.0.1. Settings (config/bgplus.json):");
        System.out.println("  communityEndpointUrl = " + s.communityUrl());
        System.out.println("  mapServerUrl         = " + s.mapUrl());
        System.out.println("  partyRelayUrl        = " + s.relayUrl());
        System.out.println("  devClaudeApiUrl      = " + s.claudeUrl());
        new CountDownLatch(1).await();
    }
}
