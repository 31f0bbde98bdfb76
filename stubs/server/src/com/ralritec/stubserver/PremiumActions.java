// Server stand-in: subscription configuration, redeeming and ad configuration of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;

/**
 * GetSubscriptionConfiguration (the paywall: the default one, or the one named by "identifier"
 * when data/premium.json has it), RedeemSubscription (a purchase token of a subscription product
 * makes the account pro; a token serves one account only), LogPurchaseHistoryRecords, and GetAds
 * (the app's own ads of a list placement, taken in turn, for accounts without pro), with their
 * images under /ad-images/.
 */
final class PremiumActions {
    private PremiumActions() {
    }

    /** The paywall and ad configuration, who redeemed which token, and the logged purchase histories. */
    static final class Data {
        JsonObject configuration;
        JsonObject configurations;
        JsonObject ads;
        final Map<String, Integer> redeemedTokens = new HashMap<>();
        final Map<Integer, List<JsonObject>> purchaseHistory = new HashMap<>();
        final Map<String, Integer> nextAd = new HashMap<>();
    }

    static void register(StubServer server) {
        State state = server.getState();
        state.premium = load(state.dataDir);

        server.action("GetSubscriptionConfiguration", call -> {
            JsonObject result = new JsonObject();
            JsonObject configuration = configuration(call.state.premium, call.str("identifier")).deepCopy();
            absolute(server, configuration, "imageUrl");
            result.add("configuration", configuration);
            return result;
        });
        server.action("RedeemSubscription", call -> {
            State.Account user = call.requireUser();
            String product = call.str("identifier");
            String token = call.str("purchaseToken");
            Integer owner = token == null ? null : call.state.premium.redeemedTokens.get(token);
            if (token == null || token.isEmpty() || !isProduct(call.state.premium, product)
                    || (owner != null && owner != user.id)) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.state.premium.redeemedTokens.put(token, user.id);
            user.setPro(true);
            return null;
        });
        server.action("LogPurchaseHistoryRecords", call -> {
            State.Account user = call.requireUser();
            if (!call.has("records")) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            List<JsonObject> records = new ArrayList<>();
            for (JsonElement record : call.params.getAsJsonArray("records")) {
                records.add(record.getAsJsonObject());
            }
            call.state.premium.purchaseHistory.put(user.id, records);
            return null;
        });
        server.action("GetAds", call -> {
            State.Account user = call.user();
            String placement = call.str("placement");
            int count = Math.max(0, call.integer("count", 1));
            JsonArray ads = new JsonArray();
            JsonArray served = placement != null && call.state.premium.ads.has(placement)
                    ? call.state.premium.ads.getAsJsonArray(placement) : new JsonArray();
            if ((user == null || !user.isPro) && served.size() > 0) {
                int next = call.state.premium.nextAd.getOrDefault(placement, 0);
                for (int i = 0; i < count; i++) {
                    JsonObject ad = served.get((next + i) % served.size()).getAsJsonObject().deepCopy();
                    absolute(server, ad, "imageUrl");
                    ads.add(ad);
                }
                call.state.premium.nextAd.put(placement, next + count);
            }
            JsonObject result = new JsonObject();
            result.add("ads", ads);
            return result;
        });
        server.route("GET", ".*/ad-images/([\\w-]+)\\.png", call -> StubServer.plainImage(call.path.get(0), 600, 200));
    }

    /** Image paths of the data file are served here, under service_host. */
    private static void absolute(StubServer server, JsonObject item, String key) {
        if (item.has(key) && !item.get(key).getAsString().startsWith("http")) {
            item.addProperty(key, server.getServiceHost() + item.get(key).getAsString());
        }
    }

    private static JsonObject configuration(Data data, String identifier) {
        if (identifier != null && data.configurations.has(identifier)) {
            return data.configurations.getAsJsonObject(identifier);
        }
        return data.configuration;
    }

    /** Whether some configuration offers the product. */
    private static boolean isProduct(Data data, String product) {
        List<JsonObject> configurations = new ArrayList<>();
        configurations.add(data.configuration);
        for (Map.Entry<String, JsonElement> entry : data.configurations.entrySet()) {
            configurations.add(entry.getValue().getAsJsonObject());
        }
        for (JsonObject configuration : configurations) {
            for (JsonElement offer : configuration.getAsJsonArray("offers")) {
                if (offer.getAsJsonObject().get("productId").getAsString().equals(product)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Data load(Path dataDir) {
        Path file = dataDir.resolve("premium.json");
        JsonObject root = State.read(file);
        Data data = new Data();
        data.configuration = root.getAsJsonObject("configuration");
        data.configurations = root.getAsJsonObject("configurations");
        data.ads = root.getAsJsonObject("ads");
        return data;
    }
}
