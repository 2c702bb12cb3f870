// Stand-in for the host platform type kd.bos.url.UrlService (the host cannot be had here).
package kd.bos.url;

public class UrlService {
    /** The address the clients reach the server at: system property "domain.contextUrl". */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/");
    }
}
