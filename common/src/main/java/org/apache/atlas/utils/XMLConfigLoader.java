package org.apache.atlas.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads a Hadoop-style configuration file (such as core-site.xml: {@code <property>} elements,
 * each with a {@code <name>} and a {@code <value>}) found on the classpath into properties.
 */
public class XMLConfigLoader {
    private static final Logger LOG = LoggerFactory.getLogger(XMLConfigLoader.class);

    private XMLConfigLoader() {
    }

    /**
     * @throws AtlasBaseException when the file is not on the classpath or cannot be read
     */
    public static void loadConfig(String fileName, Properties target) throws AtlasBaseException {
        URL url = XMLConfigLoader.class.getClassLoader().getResource(fileName);

        if (url == null) {
            throw new AtlasBaseException("Configuration file " + fileName + " is not found in classpath");
        }

        LOG.info("Loading {} from {}", fileName, url);

        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            NodeList properties = factory.newDocumentBuilder().parse(in).getElementsByTagName("property");

            for (int i = 0; i < properties.getLength(); i++) {
                Element  property = (Element) properties.item(i);
                NodeList name     = property.getElementsByTagName("name");
                NodeList value    = property.getElementsByTagName("value");

                if (name.getLength() > 0 && value.getLength() > 0) {
                    target.setProperty(name.item(0).getTextContent().trim(), value.item(0).getTextContent().trim());
                }
            }
        } catch (Exception e) {
            throw new AtlasBaseException("Error encountered in reading the configuration file " + fileName, e);
        }
    }
}
