/*
 * Lists content kinds; each one carries a fixed camel-case string in value.
 */
package unnamed;

public enum ContentType {
    DEEP_LINK("deepLink"),
    PROMOTION_TILE("promotionTile"),
    PROMOTION_POPUP("promotionPopup"),
    SHOP("shop"),
    SEARCH("search"),
    EXPIRED_CONTENT("expiredContent"),
    SUBSCRIPTION("subscription");

    public final String value;

    private ContentType(String value) {
        this.value = value;
    }
}
