/*
 * Serves one derived key over HTTP. The constructor decodes a hex string and XORs each byte with
 * the matching byte of xorKey. serve returns those bytes only for the path /aes.key.
 */
package com.jallaza.remotec.secondScreen;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.SimpleWebServer;

public class AesKeyServer extends SimpleWebServer {
    // XOR mask applied to the secured key; placeholder value
    static final byte[] xorKey = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private byte[] derivedKey;

    public AesKeyServer(String host, int port, String securedKey) {
        super(host, port, new File("/"), false);

        // securedKey must decode to no more than xorKey's 16 bytes, because each index is also
        // read from xorKey; longer input throws ArrayIndexOutOfBoundsException.
        byte[] secure = hexToBytes(securedKey);
        derivedKey = new byte[secure.length];
        for (int x = 0; x < secure.length; x++)
            derivedKey[x] = (byte) (xorKey[x] ^ secure[x]);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response r;

        if (session == null) {
            r = newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "BAD REQUEST");
        } else {
            String uri = session.getUri();

            // Any other path, including the root, gets 400, so this override never serves files
            // from the directory given to the superclass.
            if (Strings.isNullOrEmpty(uri) || !uri.equals("/aes.key"))
                r = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain", "BAD REQUEST");
            else
                r = newFixedLengthResponse(Status.OK, "application/octet-stream", new ByteArrayInputStream(derivedKey), derivedKey.length);
        }

        return r;
    }

    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];

        // Each pair of hex digits becomes one byte, e.g. "7f" gives (7 << 4) + 15 = 127; an
        // odd-length string throws when it reads the missing second digit.
        for (int i = 0; i < length; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return bytes;
    }
}
