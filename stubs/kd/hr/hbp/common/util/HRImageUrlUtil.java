// Stands in for the host platform: image addresses of the HR layer.
package kd.hr.hbp.common.util;

public class HRImageUrlUtil {

    /**
     * The image server's address; the system property "image.server.url" overrides it.
     */
    private static final String DEFAULT_SERVER = "http://localhost:8080/ierp/";

    /**
     * A stored image path as a full URL on the image server. An empty path gives "".
     */
    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isEmpty(path)) {
            return "";
        }
        String server = System.getProperty("image.server.url", DEFAULT_SERVER);
        if (!server.endsWith("/")) {
            server = server + "/";
        }
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
