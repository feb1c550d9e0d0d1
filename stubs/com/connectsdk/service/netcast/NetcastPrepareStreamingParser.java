// Stand-in for the Connect SDK's NetcastPrepareStreamingParser: SAX handler telling whether a Netcast TV's answer
// to "prepare streaming" succeeded (<ROAPError> 200).
package com.connectsdk.service.netcast;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class NetcastPrepareStreamingParser extends DefaultHandler {
    private final StringBuilder text = new StringBuilder();
    private boolean success;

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
        if ("ROAPError".equals(qName)) {
            success = "200".equals(text.toString().trim());
        }
    }

    public boolean getKey() {
        return success;
    }
}
