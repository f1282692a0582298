/*
 * Reads the header of a component descriptor XML file with SAX and keeps three results: the
 * container type, the name and the version. parseFile resets them, creates the parser lazily and
 * parses with one inner handler that writes straight into this helper's fields. The type and name
 * come from whichever of five recognized tags was opened last. The version comes from an about
 * element inside such a tag. Parse and I/O errors are swallowed, so callers use isNull to learn
 * whether a complete header was found.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.containers.ContainerType;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXHelper {

    private final String COMPONENT = "component";
    private final String PORTLET = "portlet";
    private final String SE = "ServiceEnabler";
    private final String SA = "SpecializedAdapter";
    private final String BP = "BusinessProcess";
    private final SAXParserFactory parserFactory;
    private final DefaultHandler handler;
    /**
     * Created on the first parseFile and reused afterwards. SAXParser instances are not
     * thread-safe, so one helper should not parse on two threads at once.
     */
    private SAXParser parser;
    private ContainerType type = null;
    private String name = null;
    private String version = null;

    public SAXHelper() {
        parserFactory = SAXParserFactory.newInstance();
        // Any of the setFeature calls may fail on a parser that lacks the feature. Such failures
        // are ignored and the factory keeps its defaults for that feature.
        parserFactory.setValidating(false);
        // Do not resolve external entities or DTDs of the parsed files
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        }
        handler = new V3XmlHandler();
    }

    public String getName() {
        return name;
    }

    public ContainerType getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    /**
     * True when any of type, name or version was not found. For example, a portlet element without
     * an about child leaves version null.
     */
    public boolean isNull() {
        return (name == null || type == null || version == null);
    }

    public void clear() {
        name = null;
        version = null;
        type = null;
    }

    /**
     * Clears first so that results from an earlier file never mix with this one. On an exception,
     * the fields keep whatever the handler had set before the failure.
     */
    public void parseFile(File file) {
        clear();
        try {
            if (parser == null) {
                parser = parserFactory.newSAXParser();
            }
            parser.parse(file, handler);
        } catch (IOException ex) {
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        }
    }

    /**
     * isHeader limits version capture to about elements that appear while a recognized header
     * element is open. Names are compared by qName, case-insensitively.
     */
    private class V3XmlHandler extends DefaultHandler {

        private boolean isHeader = false;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // A later recognized element overwrites the type and name. The name is null when the
            // element has no name attribute.
            if (qName.equalsIgnoreCase(COMPONENT)) {
                isHeader = true;
                type = ContainerType.containerApplication;
                name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(PORTLET)) {
                isHeader = true;
                type = ContainerType.containerPortlet;
                name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(SE)) {
                isHeader = true;
                type = ContainerType.containerSE;
                name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(SA)) {
                isHeader = true;
                type = ContainerType.containerSA;
                name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(BP)) {
                isHeader = true;
                type = ContainerType.containerBP;
                name = attributes.getValue("name");
            } else if (isHeader && qName.equalsIgnoreCase("about")) {
                version = attributes.getValue("version");
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Closing any recognized element ends the header scope, so with nested header elements
            // the scope ends at the first end tag.
            if (qName.equalsIgnoreCase(COMPONENT) || qName.equalsIgnoreCase(PORTLET)
                    || qName.equalsIgnoreCase(SE) || qName.equalsIgnoreCase(SA)
                    || qName.equalsIgnoreCase(BP)) {
                isHeader = false;
            }
        }
    }
}
