package iaik.ades.util;

import iaik.xml.crypto.utils.URIException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Utility methods for converting files into URIs.
 */
public class URIUtil {
    /**
     * Converts a file into an absolute URI (i.e. including a scheme)
     * 
     * @param file
     *        the File to convert
     * @return the converted URI
     * @throws URIException
     * @throws URISyntaxException 
     */
    public static URI file2AbsoluteURI(File file) throws URIException, URISyntaxException {
        // converting the file to a canonical form first
        try {
            // The canonical form resolves relative parts and links so the same file always yields
            // the same URI.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            throw new URIException(e);
        }
        URI result;
        try {
            // toURI is looked up reflectively; a missing method falls back to manual construction
            Method toUri = file.getClass().getMethod("toURI");
            try {
                result = (URI) toUri.invoke(file);
                // Normalizing removes redundant path segments such as "." from the generated URI.
                result = (URI) result.getClass().getMethod("normalize").invoke(result);
            } catch (Exception e) {
                throw new URIException(e);
            }
        } catch (NoSuchMethodException e) {
            // building the URI manually from the path
            String path = file.getPath().trim();
            // On Windows-style systems backslashes become slashes, as URI paths use only forward
            // slashes.
            if (File.separatorChar == '\\') {
                path = path.replace('\\', '/');
            }
            // A trailing slash marks directories so relative references resolve inside them.
            if (file.isDirectory()) {
                path += '/';
            }
            result = new URI("file", null, path, null, null);
        }
        // Reparsing the string form yields a URI built the same way on either branch.
        return new URI(result.toString());
    }
}
