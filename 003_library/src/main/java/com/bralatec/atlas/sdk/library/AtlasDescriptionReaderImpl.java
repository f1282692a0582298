/*
 * Reads only the header of an ATLAS description XML file: its type, name and version. A SAX
 * handler maps a recognised header element (component, portlet, ServiceEnabler,
 * SpecializedAdapter, BusinessProcess, Library) to a ContainerType and name. At the first about
 * element inside such a header it reads the version and throws ParseDoneException to stop parsing.
 * readInfo treats that exception as the success path; a parse that ends without it, and any I/O or
 * parser error, ends in an AtlasException.
 */
package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.AtlasDescriptionInfo;
import com.bralatec.atlas.sdk.iface.AtlasDescriptionReader;
import com.bralatec.atlas.sdk.iface.AtlasException;
import com.bralatec.atlas.sdk.iface.Version;
import com.bralatec.atlas.sdk.iface.containers.ContainerType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AtlasDescriptionReaderImpl extends AtlasDescriptionReader {

    private final String COMPONENT = "component";
    private final String PORTLET = "portlet";
    private final String SE = "ServiceEnabler";
    private final String SA = "SpecializedAdapter";
    private final String BP = "BusinessProcess";
    private final String LIBRARY = "Library";
    /**
     * Configured once in the constructor; each readInfo call creates its own parser from it.
     */
    private final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    private static class AtlasDescriptionInfoImpl implements AtlasDescriptionInfo {

        ContainerType type;
        String name;
        Version version;

        @Override
        public ContainerType getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }

    // Thrown to stop parsing once the header has been read
    private static class ParseDoneException extends SAXException {
    }

    private class V3XmlHandler extends DefaultHandler {

        private final AtlasDescriptionInfoImpl descInfo;
        /**
         * True only inside a recognised header element, so an about element elsewhere is ignored.
         */
        private boolean isHeader = false;

        private V3XmlHandler(AtlasDescriptionInfoImpl di) {
            descInfo = di;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // qName is compared case-insensitively, so a prefixed name would not match. For nested
            // header elements the inner one overwrites type and name.
            if (qName.equalsIgnoreCase(COMPONENT)) {
                isHeader = true;
                descInfo.type = ContainerType.containerApplication;
                descInfo.name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(PORTLET)) {
                isHeader = true;
                descInfo.type = ContainerType.containerPortlet;
                descInfo.name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(SE)) {
                isHeader = true;
                descInfo.type = ContainerType.containerSE;
                descInfo.name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(SA)) {
                isHeader = true;
                descInfo.type = ContainerType.containerSA;
                descInfo.name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(BP)) {
                isHeader = true;
                descInfo.type = ContainerType.containerBP;
                descInfo.name = attributes.getValue("name");
            } else if (qName.equalsIgnoreCase(LIBRARY)) {
                isHeader = true;
                descInfo.type = ContainerType.containerSL;
                descInfo.name = attributes.getValue("name");
            } else if (isHeader && qName.equalsIgnoreCase("about")) {
                descInfo.version = new Version(attributes.getValue("version"));
                // Parsing stops here and the rest of the file is never read.
                throw new ParseDoneException();
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (qName.equalsIgnoreCase(COMPONENT) || qName.equalsIgnoreCase(PORTLET) || qName.equalsIgnoreCase(SE)
                    || qName.equalsIgnoreCase(SA) || qName.equalsIgnoreCase(BP) || qName.equalsIgnoreCase(LIBRARY)) {
                // Closing any header element clears the flag, even a nested one.
                isHeader = false;
            }
        }
    }

    public AtlasDescriptionReaderImpl() {
        parserFactory.setValidating(false);
        // Do not resolve external entities or DTDs
        try {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException | SAXException ex) {
        }
    }

    public AtlasDescriptionInfo readInfo(File file) throws AtlasException {
        AtlasDescriptionInfoImpl di = new AtlasDescriptionInfoImpl();
        try {
            if (parserFactory != null) {
                InputStream fis = new FileInputStream(file);
                try {
                    SAXParser parser = parserFactory.newSAXParser();
                    // A normal return means no about element was found inside a header, and
                    // control falls through to the exception.
                    parser.parse(fis, new V3XmlHandler(di));
                } finally {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }

            }
        } catch (ParseDoneException ex) {
            if (di.name != null && !di.name.isEmpty() && di.type != null && di.version != null
                    && !di.version.toString().equals("0.0.0.0")) {
                return di;
            }
        } catch (IOException ex) {
        } catch (ParserConfigurationException ex) {
        } catch (SAXException ex) {
        }
        // Every failure cause ends in this one fixed description, with no cause attached.
        throw new AtlasException() {
            @Override
            public String getDescription() {
                return "Unable read version & name from ATLAS description";
            }
        };
    }
}
