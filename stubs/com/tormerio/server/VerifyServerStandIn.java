// Stand-in for the app's receipt verify server, which can't be had here: a loopback HTTP server on
// the settings' libIAP/IAPVerifyUrl. It checks a posted receipt's signature against the billing
// stand-in's public key and its product id, and answers in the meta/data form the library reads.
package com.tormerio.server;

import com.android.vending.billing.BillingServiceStandIn;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.HSConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VerifyServerStandIn {
    private final PublicKey billingKey;
    private HttpServer server;

    public VerifyServerStandIn(PublicKey billingKey) {
        this.billingKey = billingKey;
    }

    public void start() throws IOException {
        URL url = new URL(HSConfig.getString("libIAP", "IAPVerifyUrl"));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), this::answer);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, Object> meta = new HashMap<>();
        Map<String, Object> reply = new HashMap<>();
        reply.put("meta", meta);
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject receipt = request.getJSONObject("receipt");
            String receiptData = receipt.getString("receipt_data");
            String productID = receipt.getString("product_id");
            JSONObject purchase = new JSONObject(receiptData);
            if (!signedByBilling(receiptData, receipt.getString("receipt_signature")) || !productID.equals(purchase.optString("productId"))) {
                meta.put("code", 400);
                meta.put("error_type", "ReceiptInvalid");
            } else {
                reply.put("data", new JSONObject()
                        .put("product_id", productID)
                        .put("order_id", purchase.optString("orderId"))
                        .put("purchase_time", purchase.optLong("purchaseTime"))
                        .put("type", request.optString("type"))
                        .put("user_info", request.opt("user_info")));
                meta.put("code", 200);
            }
        } catch (JSONException e) {
            meta.put("code", 400);
            meta.put("error_type", "ParamterError");
        }
        byte[] body = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean signedByBilling(String receiptData, String signature) {
        try {
            Signature verifier = Signature.getInstance(BillingServiceStandIn.SIGNATURE_ALGORITHM);
            verifier.initVerify(billingKey);
            verifier.update(receiptData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
