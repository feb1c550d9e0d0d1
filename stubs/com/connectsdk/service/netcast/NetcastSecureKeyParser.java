// Stand-in for the Connect SDK's NetcastSecureKeyParser: SAX handler reading the secured key out of a Netcast TV's
// second-screen key answer (<securedKey> element).
package com.connectsdk.service.netcast;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NetcastSecureKeyParser extends DefaultHandler {
    private final StringBuilder text = new StringBuilder();
    private String key;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("securedKey".equals(qName)) {
            key = text.toString().trim();
        }
    }

    public String getKey() {
        return key;
    }
}
