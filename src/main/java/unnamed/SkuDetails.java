/*
 * Parses a billing product's JSON into fields. optString turns missing keys into empty strings,
 * and malformed JSON makes the constructor throw JSONException.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String productId;
    String type;
    String price;
    String title;
    String description;
    String priceCurrencyCode;

    String sku;
    String json;

    public SkuDetails(String skuI, String jsonSkuDetails) throws JSONException {
        // The sku argument is kept as given and is never checked against the productId from the
        // JSON.
        sku = skuI;
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
        this.priceCurrencyCode = o.optString("price_currency_code");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Prints the raw JSON string kept from construction, not the parsed fields.
        return "SkuDetails:" + json;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
