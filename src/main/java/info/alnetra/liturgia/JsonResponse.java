/*
 * Holds the login answer fields, which Gson fills by name from the JSON keys n and so.
 */
package info.alnetra.liturgia;

/**
 * The server's answer to a login, as Gson reads it: the answer code n and, for a subscriber,
 * the codes of the saints languages in so.
 */
public class JsonResponse {

    private String n;
    private String[] so;

    public String getN() {
        return n;
    }

    public String[] getSo() {
        return so;
    }
}
