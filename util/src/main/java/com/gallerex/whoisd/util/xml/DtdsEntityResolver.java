/*
 * Resolves any external entity to one local DTD file whose path is checked once, at construction:
 * a null, blank or nonexistent path is rejected with a SAXException.
 */
package com.gallerex.whoisd.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DtdsEntityResolver implements EntityResolver {

    private String file = null;

    public DtdsEntityResolver(String file) throws SAXException {
        if (file != null && !file.trim().equals("")) {
            File f = new File(file);
            if (!f.exists()) {
                throw new SAXException("DTD file not found.");
            }
            this.file = file;
        } else {
            throw new SAXException("Illegal DTD file name.");
        }
    }

    public InputSource resolveEntity(String publicId, String systemId)
                     throws SAXException, IOException {
        // Both identifiers are ignored, and each call opens a new stream on the same file.
        return new InputSource(new FileInputStream(file));
    }
}
