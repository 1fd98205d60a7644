/*
 * Parses one product-listing JSON string into string fields and keeps the raw text, which toString
 * returns.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    String productId;
    String title;
    String description;
    String type;
    String purchaseType;
    String price;
    String json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // The one-argument form sets purchaseType to "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String purchaseType, String jsonSkuDetails) throws JSONException {
        this.purchaseType = purchaseType;
        json = jsonSkuDetails;
        // Malformed JSON makes JSONObject throw JSONException, so the object is never built.
        // optString turns each missing key into an empty string rather than null.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
