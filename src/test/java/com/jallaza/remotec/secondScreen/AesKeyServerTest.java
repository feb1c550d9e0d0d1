/*
 * Starts an AesKeyServer on localhost port 8060 with a hex key, then requests "/", "/index.m3u8"
 * and "/aes.key/x". For each path it checks that the status is not 200 and that the body is "BAD
 * REQUEST". The server is stopped in finally, so the port is freed even when an assertion fails.
 */
package com.jallaza.remotec.secondScreen;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class AesKeyServerTest {

  @Test
  public void answersBadRequestForAnyPathButTheKey() throws Exception {
    AesKeyServer server = new AesKeyServer("localhost", 8060, "009e604a6e419cd6a010ed980eea3d8a");
    server.start();
    try {
      for (String path : new String[] {"/", "/index.m3u8", "/aes.key/x"}) {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8060" + path).openConnection();
        assertNotEquals(path, 200, connection.getResponseCode());
        // The body is read from the error stream because HttpURLConnection's getInputStream throws
        // for an error status.
        try (InputStream in = connection.getErrorStream()) {
          assertEquals(path, "BAD REQUEST", new String(in.readAllBytes(), UTF_8));
        }
      }
    } finally {
      server.stop();
    }
  }
}
