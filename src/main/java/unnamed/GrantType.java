/*
 * Fixed set of grant types, each carrying its exact wire string.
 */
package unnamed;

/**
 * The OAuth 2 grant types the app uses at the token endpoint (form parameter "grant_type").
 */
public enum GrantType {
    PASSWORD("password"),
    REFRESH_TOKEN("refresh_token");

    /**
     * The lower-case string that is sent; name() gives the upper-case constant name instead.
     */
    public final String value;

    GrantType(String value) {
        this.value = value;
    }
}
