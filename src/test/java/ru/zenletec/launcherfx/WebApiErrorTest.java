package ru.zenletec.launcherfx;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import pro.gravit.launcher.runtime.debug.DebugProperties;

class WebApiErrorTest {

    @Test
    void httpErrorReachesCaller() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        String saved = DebugProperties.ADDRESS;
        try {
            DebugProperties.ADDRESS = "ws://localhost:" + server.getAddress().getPort() + "/api";
            IOException e = assertThrows(IOException.class, HubApi::fetchNews);
            assertTrue(e.getMessage().contains("503"), e.getMessage());
        } finally {
            DebugProperties.ADDRESS = saved;
            server.stop(0);
        }
    }

    @Test
    void hostStartingWithApiKeepsItsName() {
        String saved = DebugProperties.ADDRESS;
        try {
            DebugProperties.ADDRESS = "wss://api.example.org/api";
            assertEquals("https://api.example.org", SkinApi.httpBase());
        } finally {
            DebugProperties.ADDRESS = saved;
        }
    }
}
