/*
 * Stand-in for the app's own backend server (every HottelServerApi address), which can't be had here:
 * its data and rules, worked out from the app's callers and Gson models, on the seed data in seed.json.
 * BackendServer puts it on HTTP.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Backend {

    /** An answer the app reads from the HTTP status (and the body's code where it has one). */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** UserInfo's JSON names; the rest is the server's own state. */
    static final class User {
        String _id, nickname, time_created, last_purchase;
        boolean is_bussiness;
        List<String> business_ids = new ArrayList<>(), business_names = new ArrayList<>();
        long coin;
        int invite_count, purchase_count;
        transient String key, invitedBy;
        transient final List<Map<String, Object>> history = new ArrayList<>();
        transient final Set<String> usedCodes = new HashSet<>(), usedPromotions = new HashSet<>();
    }

    /** Reservation's JSON names; the rest is the server's own state. */
    static final class Reservation {
        String _id, hotel_id, address, address_detail, hotel_checkinout, hotel_name, hotel_phone, pur_code, pur_memo,
                pur_product, pur_type = "", horizon_image, main_image, pur_name, pur_phone, review_id, business_id;
        List<Double> geoloc;
        int is_uber, is_washswat, star, pur_status;
        long pur_price, checkin_ts, pur_ts;
        List<Long> checkinout_ts;
        boolean rocket_checkin;
        transient String userKey, roomId, setupId, roomNumber;
        transient LocalDate date;
        transient int keyStatus;
    }

    static final int PENDING = 100, PAID = 300;
    /** The hotels' lock service code (the key library's lock-uuids.properties): the card number of their keys. */
    static final String LOCK_SERVICE_CODE = "1";
    private static final DateTimeFormatter DATENUM = DateTimeFormatter.ofPattern("yyyyMMdd");

    private final Gson gson = new Gson();
    private final JsonObject seed;
    private final Map<String, JsonObject> hotels = new LinkedHashMap<>(), rooms = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>(), usersByKey = new HashMap<>();
    private final Map<String, Reservation> reservations = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> cards = new HashMap<>();
    private final Map<String, String> invitations = new HashMap<>();
    private final Map<String, int[]> scores = new HashMap<>();
    private final Map<String, Map<String, Object>> lastReview = new HashMap<>();
    private final List<Map<String, Object>> conciergeRequests = new ArrayList<>(), beaconCalls = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int serial = 1000;
    KeyServer keyServer;

    Backend() {
        seed = gson.fromJson(new InputStreamReader(Backend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement e : seed.getAsJsonArray("hotels")) {
            JsonObject hotel = e.getAsJsonObject();
            hotels.put(str(hotel, "_id"), hotel);
            scores.put(str(hotel, "_id"), new int[6]);
            for (JsonElement room : hotel.getAsJsonArray("rooms")) {
                rooms.put(str(room.getAsJsonObject(), "_id"), room.getAsJsonObject());
            }
        }
    }

    // ---- users, coins ----

    /** One user_key per user id: a known id gets its key back. */
    synchronized Map<String, Object> login(JsonObject profile) {
        String userId = str(profile, "user_id");
        if (userId == null || userId.isEmpty()) throw new Failure(400, "user_id missing");
        User user = usersById.get(userId);
        boolean created = user == null;
        if (created) {
            user = new User();
            user._id = userId;
            user.key = UUID.randomUUID().toString().replace("-", "");
            user.time_created = LocalDate.now().toString();
            user.coin = seed.get("signup_coin").getAsLong();
            usersById.put(userId, user);
            usersByKey.put(user.key, user);
        }
        user.nickname = str(profile, "nickname");
        Map<String, Object> result = profile(user);
        result.put("location_data", created);
        return result;
    }

    /** An invitee's first load reports who invited it; each pair counts once toward the inviter's invite_count. */
    synchronized Map<String, Object> invite(JsonObject body) {
        User invitee = user(str(body, "user_key"));
        User inviter = usersById.get(str(body, "invite_user_id"));
        if (inviter == null || inviter == invitee) throw new Failure(404, "unknown inviter");
        if (invitee.invitedBy == null) {
            invitee.invitedBy = inviter._id;
            inviter.invite_count++;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("invite_count", inviter.invite_count);
        return result;
    }

    synchronized User user(String userKey) {
        User user = userKey == null ? null : usersByKey.get(userKey);
        if (user == null) throw new Failure(404, "unknown user_key");
        return user;
    }

    private Map<String, Object> profile(User user) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("user_key", user.key);
        result.put("user_info", user);
        List<JsonElement> promotions = new ArrayList<>();
        for (JsonElement p : seed.getAsJsonArray("promotions")) {
            if (!user.usedPromotions.contains(str(p.getAsJsonObject(), "_id"))) promotions.add(p);
        }
        result.put("purchase_promotion", promotions);
        return result;
    }

    /** UserProfile3 and HomeData in one object: the app reads this answer as both. */
    synchronized Map<String, Object> userInformation(String userKey) {
        User user = user(userKey);
        Map<String, Object> result = profile(user);
        result.put("location_data", false);
        long now = System.currentTimeMillis();
        List<Map<String, Object>> today = new ArrayList<>(), reviews = new ArrayList<>();
        List<Reservation> last = new ArrayList<>();
        for (Reservation r : reservations.values()) {
            if (!r.userKey.equals(userKey) || r.pur_status != PAID) continue;
            last.clear();
            last.add(r);
            if (r.rocket_checkin && r.checkinout_ts.get(0) - 86400000L < now && now < r.checkinout_ts.get(1)) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("_id", r._id);
                info.put("hotel_id", r.hotel_id);
                info.put("memo", r.hotel_name);
                info.put("rocket_logo", r.main_image);
                info.put("rocket_status", r.keyStatus);
                info.put("checkinout_ts", r.checkinout_ts);
                today.add(info);
            }
            if (r.review_id == null && r.checkinout_ts.get(1) < now) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("pkey", r._id);
                item.put("hotel_id", r.hotel_id);
                item.put("hotel_name", r.hotel_name);
                item.put("room_name", r.pur_product);
                item.put("ts", r.pur_ts);
                item.put("checkout_ts", r.checkinout_ts.get(1));
                reviews.add(item);
            }
        }
        result.put("rocket_today", today);
        result.put("purchase_last", last);
        result.put("review_popup", reviews);
        return result;
    }

    synchronized Map<String, Object> coinHistory(JsonObject request) {
        User user = user(str(request, "user_key"));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("coin_history", user.history);
        result.put("user_info", user);
        return result;
    }

    /** A promo code adds its coins once per user. */
    synchronized String redeem(JsonObject request) {
        User user = user(str(request, "user_key"));
        String code = str(request, "code");
        JsonObject codes = seed.getAsJsonObject("promo_codes");
        if (code == null || !codes.has(code.toUpperCase())) throw new Failure(404, "unknown code");
        code = code.toUpperCase();
        if (!user.usedCodes.add(code)) throw new Failure(409, "code already used");
        long coins = codes.get(code).getAsLong();
        user.coin += coins;
        user.history.add(historyItem("쿠폰 " + code, coins));
        return "{\"code\":200,\"coin\":" + user.coin + "}";
    }

    private static Map<String, Object> historyItem(String name, long value) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("name", name);
        item.put("value", value);
        return item;
    }

    JsonArray coinProducts() {
        return seed.getAsJsonArray("coin_products");
    }

    // ---- hotels ----

    /** HomeData2: the areas with their hotels priced for the date, and the hotels near a location. */
    synchronized Map<String, Object> hotelList(JsonObject request) {
        LocalDate date = date(str(request, "datenum"));
        String category = str(request, "category");
        double[] here = location(request);
        List<Object> locations = new ArrayList<>(), categories = new ArrayList<>();
        List<String> rocket = new ArrayList<>(), hotdeal = new ArrayList<>();
        List<Map<String, Object>> today = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            JsonObject area = e.getAsJsonObject();
            if (category != null && !category.equalsIgnoreCase(str(area, "key"))) continue;
            locations.add(location(area, str(area, "key"), str(area, "text"), 1));
            List<JsonObject> list = tagged(List.of(str(area, "key")), date);
            categories.add(category(str(area, "key"), list));
            for (JsonObject hotel : list) {
                if (hotel.get("rocket_checkin").getAsBoolean()) rocket.add(str(hotel, "_id"));
                if (hotel.get("lowest_percent").getAsLong() >= 20) hotdeal.add(str(hotel, "_id"));
                today.add(Map.of("id", str(hotel, "_id"), "type", "hotel"));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (here != null) {
            JsonObject nearest = nearestArea(here);
            locations.add(0, location(nearest, "near", "내 주변", -2));
            categories.add(category("near", near(here, 15, date)));
            result.put("geo_addr", str(nearest, "key"));
        }
        result.put("location_data", locations);
        result.put("area_data", areaData());
        result.put("hotels", categories);
        result.put("today", Map.of("name", "today", "content", today));
        result.put("event_list", List.of());
        result.put("special", List.of());
        result.put("coin", seed.get("coin_amounts"));
        result.put("current_promotion", seed.get("current_promotion"));
        result.put("setting", Map.of("header_image", "header_home.jpg"));
        result.put("list_hotdeal", hotdeal);
        result.put("hottel_banners", List.of());
        result.put("hottel_banners_visible", 0);
        result.put("time_sync", System.currentTimeMillis());
        result.put("date_select_limit", seed.get("date_select_limit"));
        result.put("list_rocket", rocket);
        result.put("rocket_sample", rocket.isEmpty() ? List.of() : List.of(rocket.get(0)));
        return result;
    }

    private static Map<String, Object> location(JsonObject area, String key, String text, int type) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("key", key);
        location.put("text", text);
        location.put("cate", key);
        location.put("type", type);
        location.put("weather", area.get("weather"));
        location.put("celsius", area.get("celsius"));
        location.put("img", area.get("img"));
        return location;
    }

    private static Map<String, Object> category(String key, List<JsonObject> list) {
        Map<String, Object> category = new LinkedHashMap<>();
        category.put("key", key);
        category.put("hotels", list);
        return category;
    }

    /** Two HotelAreas: the regions (city → its areas), then the themes; each group's tags are the search tags. */
    private List<Object> areaData() {
        List<Object> regions = new ArrayList<>(), themes = new ArrayList<>();
        for (JsonElement c : seed.getAsJsonArray("cities")) {
            List<Object> groups = new ArrayList<>();
            int cityCount = 0;
            for (JsonElement a : seed.getAsJsonArray("areas")) {
                JsonObject area = a.getAsJsonObject();
                if (!str(area, "city").equals(str(c.getAsJsonObject(), "city"))) continue;
                int count = tagged(List.of(str(area, "key")), null).size();
                cityCount += count;
                groups.add(post(str(area, "key"), str(area, "text"), count, area.get("geoloc")));
            }
            regions.add(locationCategory(c.getAsJsonObject(), str(c.getAsJsonObject(), "city"), cityCount, groups));
        }
        for (JsonElement t : seed.getAsJsonArray("themes")) {
            JsonObject theme = t.getAsJsonObject();
            int count = tagged(List.of(str(theme, "key")), null).size();
            themes.add(locationCategory(theme, null, count, List.of(post(str(theme, "key"), str(theme, "text"), count, null))));
        }
        return List.of(area("region", hotels.size(), regions), area("theme", hotels.size(), themes));
    }

    private static Map<String, Object> area(String category, int count, List<Object> items) {
        Map<String, Object> area = new LinkedHashMap<>();
        area.put("category", category);
        area.put("count", count);
        area.put("items", items);
        return area;
    }

    private static Map<String, Object> locationCategory(JsonObject source, String city, int count, List<Object> groups) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("city", city);
        item.put("cate", city != null ? city : str(source, "key"));
        item.put("text", str(source, "text"));
        item.put("count", count);
        item.put("groups", groups);
        item.put("locations", List.of());
        return item;
    }

    private static Map<String, Object> post(String tag, String text, int count, JsonElement geoloc) {
        Map<String, Object> post = new LinkedHashMap<>();
        post.put("tags", List.of(tag));
        post.put("text", text);
        post.put("caption", count + "");
        post.put("geoloc", geoloc);
        return post;
    }

    /** Hotels carrying any of the tags (areas, cities, themes), priced for the date. */
    synchronized List<JsonObject> tagged(List<String> tags, LocalDate date) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject hotel : hotels.values()) {
            for (JsonElement tag : hotel.getAsJsonArray("tags")) {
                if (tags.contains(tag.getAsString())) {
                    list.add(priced(hotel, date));
                    break;
                }
            }
        }
        return list;
    }

    /** DailyHotelList: the hotels chosen by id or by tag/name, for the date and the day after. */
    synchronized Map<String, Object> keywordHotels(JsonObject request) {
        String datenum = str(request, "datenum");
        LocalDate date = date(datenum);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("today_date", DATENUM.format(date));
        result.put("today_hotels", chosen(request, date));
        result.put("tomorrow_date", DATENUM.format(date.plusDays(1)));
        result.put("tomorrow_hotels", chosen(request, date.plusDays(1)));
        return result;
    }

    private List<JsonObject> chosen(JsonObject request, LocalDate date) {
        List<JsonObject> list = new ArrayList<>();
        if (request.has("hotel_ids")) {
            for (JsonElement id : request.getAsJsonArray("hotel_ids")) {
                JsonObject hotel = hotels.get(id.getAsString());
                if (hotel != null) list.add(priced(hotel, date));
            }
        } else if (request.has("tags")) {
            for (JsonObject hotel : hotels.values()) {
                for (JsonElement tag : request.getAsJsonArray("tags")) {
                    String t = tag.getAsString().toLowerCase();
                    if (hotel.getAsJsonArray("tags").contains(new JsonPrimitive(t)) || str(hotel, "name").contains(t)) {
                        list.add(priced(hotel, date));
                        break;
                    }
                }
            }
        }
        return list;
    }

    /** HotelSearchIndex: each hotel by name with its area, and the best rated as the recommendation. */
    synchronized Map<String, Object> searchIndex() {
        List<Map<String, Object>> keyword = new ArrayList<>();
        for (JsonObject hotel : hotels.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", str(hotel, "_id"));
            entry.put("ori", str(hotel, "name"));
            entry.put("loc", str(areaOf(hotel), "text"));
            keyword.add(entry);
        }
        List<Map<String, Object>> recommend = new ArrayList<>(keyword);
        recommend.sort(Comparator.comparingDouble(e -> -average(scores.get((String) e.get("id")))));
        return Map.of("keyword", keyword, "recommend", recommend.subList(0, Math.min(3, recommend.size())));
    }

    /** RecentPlaceList: the areas that have hotels, most hotels first. */
    synchronized Map<String, Object> placeKeywords() {
        List<Map<String, Object>> places = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            JsonObject area = e.getAsJsonObject();
            int count = tagged(List.of(str(area, "key")), null).size();
            if (count == 0) continue;
            Map<String, Object> place = new LinkedHashMap<>();
            place.put("popular", true);
            place.put("recent", false);
            place.put("placeDesc", str(area, "text"));
            place.put("geoloc", area.get("geoloc"));
            place.put("count", count);
            places.add(place);
        }
        places.sort(Comparator.comparingInt(p -> -(Integer) p.get("count")));
        return Map.of("place_list", places);
    }

    private JsonObject areaOf(JsonObject hotel) {
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            if (hotel.getAsJsonArray("tags").contains(e.getAsJsonObject().get("key"))) return e.getAsJsonObject();
        }
        throw new IllegalStateException("hotel without area " + str(hotel, "_id"));
    }

    private JsonObject nearestArea(double[] here) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : seed.getAsJsonArray("areas")) {
            double d = distance(here, lonLat(e.getAsJsonObject()));
            if (d < bestDistance) {
                bestDistance = d;
                best = e.getAsJsonObject();
            }
        }
        return best;
    }

    private List<JsonObject> near(double[] here, double km, LocalDate date) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject hotel : hotels.values()) {
            if (distance(here, lonLat(hotel)) <= km * 1000) list.add(priced(hotel, date));
        }
        list.sort(Comparator.comparingDouble(h -> distance(here, lonLat(h))));
        return list;
    }

    /** The hotel as Hotel2: lowest price of the rooms left on the date (base price when no date), sold-out flag, reviews. */
    private JsonObject priced(JsonObject hotel, LocalDate date) {
        JsonObject out = hotel.deepCopy();
        out.remove("rooms");
        out.remove("hotel_phone");
        long lowest = 0, original = 0;
        boolean soldOut = true;
        for (JsonElement e : hotel.getAsJsonArray("rooms")) {
            JsonObject room = e.getAsJsonObject();
            if (date != null && booked(str(room, "_id"), date) >= room.get("count").getAsInt()) continue;
            long price = price(room, "service_price", date);
            if (soldOut || price < lowest) {
                lowest = price;
                original = price(room, "price", date);
            }
            soldOut = false;
        }
        out.addProperty("lowest", lowest);
        out.addProperty("lowest_original", original);
        out.addProperty("lowest_percent", original == 0 ? 0 : (original - lowest) * 100 / original);
        if (date != null) out.addProperty("is_soldout", soldOut ? 1 : 0);
        int[] score = scores.get(str(hotel, "_id"));
        JsonObject count = new JsonObject();
        for (int star = 1; star <= 5; star++) count.addProperty(star + "", score[star]);
        count.addProperty("total", score[0]);
        JsonObject reviewScore = new JsonObject();
        reviewScore.add("count", count);
        reviewScore.addProperty("total", score[0]);
        reviewScore.addProperty("avg", average(score));
        out.add("review_score", reviewScore);
        if (lastReview.containsKey(str(hotel, "_id"))) out.add("review", gson.toJsonTree(lastReview.get(str(hotel, "_id"))));
        return out;
    }

    /** HotelDetail: the hotel, its rooms priced and marked sold out for the date, its latest review, the coin steps. */
    synchronized Map<String, Object> hotelDetail(String hotelId, LocalDate date) {
        JsonObject hotel = hotels.get(hotelId);
        if (hotel == null) throw new Failure(404, "unknown hotel");
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonElement e : hotel.getAsJsonArray("rooms")) {
            JsonObject room = e.getAsJsonObject().deepCopy();
            room.addProperty("price", price(e.getAsJsonObject(), "price", date));
            room.addProperty("service_price", price(e.getAsJsonObject(), "service_price", date));
            room.addProperty("is_soldout", date != null && booked(str(room, "_id"), date) >= room.get("count").getAsInt());
            room.addProperty("info", "기준 " + str(room, "capacity") + "인; 최대 " + str(room, "max_capacity") + "인");
            room.add("checkin_time", gson.toJsonTree(Map.of("hour", seed.get("checkin_hour").getAsInt(), "minute", 0)));
            room.add("checkout_time", gson.toJsonTree(Map.of("hour", seed.get("checkout_hour").getAsInt(), "minute", 0)));
            rooms.add(room);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("hotel", priced(hotel, date));
        result.put("room", rooms);
        result.put("user_review", lastReview.containsKey(hotelId) ? List.of(lastReview.get(hotelId)) : List.of());
        result.put("coin", seed.get("coin_amounts"));
        result.put("time_sync", System.currentTimeMillis());
        return result;
    }

    /**
     * The payment page: the page it ends on says whether the booking is paid. A booking with nothing to pay
     * (type free) is paid here with its used coins, which leave the balance (a coin history row) when they are
     * the user's and cover the price at the seed's all-coins percent, and the page goes on to its result at once.
     * Any other type is billing, whose stand-in answers unpaid unless setPaid said so.
     */
    synchronized String gateway(String pkey, String type, String usedCoin) {
        Reservation r = reservations.get(pkey);
        if (r != null && r.pur_status == PENDING && "free".equals(type)) {
            User user = usersByKey.get(r.userKey);
            long coins = intOf(usedCoin), percent = seed.getAsJsonArray("coin_amounts").get(3).getAsJsonObject().get("coin").getAsLong();
            if (coins >= (r.pur_price * percent / 100 + 9) / 10 && coins <= user.coin) {
                user.coin -= coins;
                user.history.add(historyItem(r.hotel_name + " " + r.pur_product, -coins));
                setPaid(pkey, true);
            }
        }
        String result = "payment/result?paid=" + (r != null && r.pur_status == PAID ? 1 : 0);
        return "<html><head>" + ("free".equals(type) ? "<meta http-equiv=\"refresh\" content=\"0; url=" + result + "\">" : "")
                + "</head><body><a href=\"" + result + "\">result</a></body></html>";
    }

    /** Friday and Saturday nights cost the weekend rate, rounded to 1000 won. */
    private long price(JsonObject room, String field, LocalDate date) {
        long base = room.get(field).getAsLong();
        if (date == null || (date.getDayOfWeek() != DayOfWeek.FRIDAY && date.getDayOfWeek() != DayOfWeek.SATURDAY)) return base;
        return Math.round(base * seed.get("weekend_rate").getAsDouble() / 1000) * 1000;
    }

    private int booked(String roomId, LocalDate date) {
        int count = 0;
        for (Reservation r : reservations.values()) {
            if (r.roomId.equals(roomId) && r.date.equals(date)) count++;
        }
        return count;
    }

    private static double average(int[] score) {
        int sum = 0;
        for (int star = 1; star <= 5; star++) sum += star * score[star];
        return score[0] == 0 ? 0 : Math.round(sum * 10.0 / score[0]) / 10.0;
    }

    // ---- cards, payment, reservations ----

    synchronized List<Map<String, Object>> cards(String userKey) {
        user(userKey);
        return cards.getOrDefault(userKey, List.of());
    }

    /** Keeps the card as PaymentCard shows it: issuer from the first digit, first and last four digits. */
    synchronized Map<String, Object> registerCard(JsonObject cipher) {
        String userKey = str(cipher, "user_key");
        User user = user(userKey);
        String number = str(cipher, "number");
        int month = intOf(str(cipher, "month")), year = intOf(str(cipher, "year"));
        if (number == null || !number.matches("\\d{15,16}")) return apiResponse(400, "card number");
        LocalDate now = LocalDate.now();
        if (month < 1 || month > 12 || 2000 + year % 100 < now.getYear()
                || (2000 + year % 100 == now.getYear() && month < now.getMonthValue())) {
            return apiResponse(400, "card expired");
        }
        JsonObject issuer = null;
        for (JsonElement e : seed.getAsJsonArray("card_issuers")) {
            if (number.startsWith(str(e.getAsJsonObject(), "prefix"))) issuer = e.getAsJsonObject();
        }
        if (issuer == null) return apiResponse(400, "card issuer");
        String birthday = str(cipher, "birthday");
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("_id", "c" + (++serial));
        card.put("business_id", birthday != null && birthday.length() == 10 ? birthday : null);
        card.put("name", str(issuer, "name"));
        card.put("type_number", issuer.get("type_number").getAsInt());
        card.put("first_num", number.substring(0, 4));
        card.put("last_num", number.substring(number.length() - 4));
        cards.computeIfAbsent(userKey, k -> new ArrayList<>()).add(card);
        if (card.get("business_id") != null && !user.business_ids.contains(birthday)) {  // a company card makes its holder a business payer
            user.is_bussiness = true;
            user.business_ids.add(birthday);
            user.business_names.add("법인 " + birthday);
        }
        return apiResponse(200, (String) card.get("_id"));
    }

    /**
     * Records a pending booking and answers its payment key. 500 unknown user, 501 unknown room, 502 room
     * sold out that night, 503 card not the user's, 504 promotion not available.
     */
    synchronized Map<String, Object> paymentCheck(JsonObject booking) {
        User user = usersByKey.get(str(booking, "user_key"));
        if (user == null) throw new Failure(500, "unknown user");
        JsonObject room = rooms.get(str(booking, "room_id"));
        if (room == null) throw new Failure(501, "unknown room");
        LocalDate date = date(str(booking, "tomorrow"));
        if (booked(str(room, "_id"), date) >= room.get("count").getAsInt()) throw new Failure(502, "sold out");
        String cardId = str(booking, "card_id");
        Map<String, Object> card = null;
        if (cardId != null && !cardId.isEmpty()) {  // only the saved-card method ("billing") names a card
            for (Map<String, Object> c : cards.getOrDefault(user.key, List.of())) {
                if (c.get("_id").equals(cardId)) card = c;
            }
            if (card == null) throw new Failure(503, "unknown card");
        }
        long price = price(room, "service_price", date);
        String promotionId = str(booking, "use_promotion");
        if (promotionId != null && !promotionId.isEmpty()) {
            JsonObject promotion = null;
            for (JsonElement p : seed.getAsJsonArray("promotions")) {
                if (promotionId.equals(str(p.getAsJsonObject(), "_id"))) promotion = p.getAsJsonObject();
            }
            if (promotion == null || user.usedPromotions.contains(promotionId)) throw new Failure(504, "promotion");
            price -= (long) (price * promotion.get("discount_ratio").getAsDouble()) + promotion.get("discount_price").getAsLong();
            user.usedPromotions.add(promotionId);
        }
        JsonObject hotel = null;
        for (JsonObject h : hotels.values()) {
            if (h.getAsJsonArray("rooms").contains(room)) hotel = h;
        }
        Reservation r = new Reservation();
        r._id = "p" + (++serial);
        r.userKey = user.key;
        r.roomId = str(room, "_id");
        r.setupId = str(booking, "rocket_setupid");
        r.date = date;
        r.hotel_id = str(hotel, "_id");
        r.hotel_name = str(hotel, "name");
        r.address = str(hotel, "address");
        r.address_detail = str(hotel, "address_detail");
        r.hotel_checkinout = str(hotel, "checkinout");
        r.hotel_phone = str(hotel, "hotel_phone");
        r.geoloc = List.of(lonLat(hotel)[0], lonLat(hotel)[1]);
        r.is_uber = hotel.get("is_uber").getAsInt();
        r.main_image = str(hotel, "main_image");
        r.horizon_image = str(hotel, "horizon_image");
        r.pur_code = str(hotel, "code") + "-" + serial;
        r.pur_price = price;
        r.pur_product = str(room, "name");
        r.pur_status = PENDING;
        r.pur_ts = System.currentTimeMillis();
        r.pur_name = user.nickname;
        r.business_id = card == null ? null : (String) card.get("business_id");
        r.rocket_checkin = room.get("rocket_checkin").getAsBoolean() && r.setupId != null && !r.setupId.isEmpty();
        r.checkin_ts = millis(date, seed.get("checkin_hour").getAsInt());
        r.checkinout_ts = List.of(r.checkin_ts, millis(date.plusDays(1), seed.get("checkout_hour").getAsInt()));
        reservations.put(r._id, r);
        return Map.of("pkey", r._id);
    }

    synchronized Map<String, Object> reservations(JsonObject request) {
        User user = user(str(request, "user_key"));
        List<Reservation> list = new ArrayList<>();
        for (Reservation r : reservations.values()) {
            if (r.userKey.equals(user.key)) list.add(0, r);
        }
        return Map.of("purchase", list);
    }

    synchronized String deleteReservation(String userKey, String pkey) {
        user(userKey);
        Reservation r = reservations.get(pkey);
        if (r == null || !r.userKey.equals(userKey)) throw new Failure(404, "unknown reservation");
        reservations.remove(pkey);
        if (r.roomNumber != null) keyServer.revoke(invitations.get(r.setupId), r._id);
        return "{\"code\":200}";
    }

    /** The gateway's answer for a booking: paid or not. Only a run or a test calls this, never the app. */
    synchronized void setPaid(String pkey, boolean paid) {
        Reservation r = reservations.get(pkey);
        if (r == null) throw new Failure(404, "unknown reservation");
        r.pur_status = paid ? PAID : PENDING;
        User user = usersByKey.get(r.userKey);
        if (paid) {
            user.purchase_count++;
            user.last_purchase = LocalDate.now().toString();
        }
        if (paid && r.rocket_checkin && keyServer != null && invitations.containsKey(r.setupId)) {
            r.roomNumber = roomNumber(r);
            keyServer.issue(invitations.get(r.setupId), r._id, r.roomNumber + ":" + r._id,
                    r.checkinout_ts.get(0), r.checkinout_ts.get(1), LOCK_SERVICE_CODE);
        }
    }

    /** A room of the booking's type: 100 per type in the hotel's order, then one per keyed booking of the night. */
    private String roomNumber(Reservation booking) {
        int number = 0;
        for (JsonElement room : hotels.get(booking.hotel_id).getAsJsonArray("rooms")) {
            number += 100;
            if (str(room.getAsJsonObject(), "_id").equals(booking.roomId)) break;
        }
        for (Reservation r : reservations.values()) {
            if (r.roomNumber != null && r.roomId.equals(booking.roomId) && r.date.equals(booking.date)) number++;
        }
        return String.valueOf(number + 1);
    }

    /** Keeps the review on the booking and in the hotel's score. */
    synchronized Map<String, Object> review(JsonObject request) {
        User user = user(str(request, "user_key"));
        Reservation r = reservations.get(str(request, "pkey"));
        if (r == null || !r.userKey.equals(user.key) || !r.hotel_id.equals(str(request, "hotel_id"))) {
            return apiResponse(404, "unknown reservation");
        }
        int star = request.has("star") ? request.get("star").getAsInt() : 0;
        if (star < 1 || star > 5) return apiResponse(400, "star");
        if (r.review_id != null) return apiResponse(409, "already reviewed");
        r.review_id = "r" + (++serial);
        r.star = star;
        int[] score = scores.get(r.hotel_id);
        score[0]++;
        score[star]++;
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", user.nickname);
        item.put("text", str(request, "text"));
        item.put("link", "");
        lastReview.put(r.hotel_id, item);
        return apiResponse(200, r.review_id);
    }

    // ---- keys, beacons, concierge, route ----

    /** Records the key status of the booking; first_state is true on the booking's first door opening (220). */
    synchronized Map<String, Object> keyStatus(JsonObject payload) {
        Reservation r = reservations.get(str(payload, "pkey"));
        if (r == null) throw new Failure(404, "unknown reservation");
        int status = payload.get("status").getAsInt();
        boolean first = status == 220 && r.keyStatus != 220;
        if (status != 220 || first) r.keyStatus = status;
        return Map.of("first_state", first);
    }

    /** The same endpoint id always gets the same invitation code. */
    synchronized Map<String, Object> invitation(JsonObject request) {
        String endpointId = str(request, "endpointId");
        if (endpointId == null || endpointId.isEmpty()) throw new Failure(400, "endpointId missing");
        String code = invitations.computeIfAbsent(endpointId, id -> invitationCode());
        return Map.of("endpointId", endpointId, "invitationCode", code);
    }

    /**
     * The key library's InvitationCode format: four groups of four base-36 characters, the first of
     * which carries the key server's environment (PROD, 0) in its low four bits.
     */
    private String invitationCode() {
        StringBuilder code = new StringBuilder("0");
        while (code.length() < 19) {
            code.append(code.length() % 5 == 4 ? '-' : Character.toUpperCase(Character.forDigit(random.nextInt(36), 36)));
        }
        return code.toString();
    }

    synchronized String beaconCall(JsonObject hotelInfo) {
        user(str(hotelInfo, "user_key"));
        JsonObject hotel = hotels.get(str(hotelInfo, "hotel_id"));
        if (hotel == null) throw new Failure(404, "unknown hotel");
        beaconCalls.add(gson.fromJson(hotelInfo, Map.class));
        return "{\"code\":200,\"hotel_name\":" + gson.toJson(str(hotel, "name")) + "}";
    }

    synchronized List<Map<String, Object>> beaconCalls() {
        return new ArrayList<>(beaconCalls);
    }

    synchronized Map<String, Object> concierge(JsonObject request) {
        user(str(request, "user_key"));
        String phone = str(request, "phone");
        if (phone == null || !phone.replace("-", "").matches("\\d{9,12}")) return apiResponse(400, "phone");
        conciergeRequests.add(gson.fromJson(request, Map.class));
        return apiResponse(200, "concierge " + conciergeRequests.size());
    }

    /**
     * A car route between two points: along the start's latitude to the goal's longitude, then along that
     * meridian, each leg in ten steps; distance in metres, time in seconds at 30 km/h.
     */
    Map<String, Object> carRoute(String start, String goal) {
        double[] from = lonLat(start), to = lonLat(goal);
        if (from == null || to == null) return Map.of("error", "start and goal must be 'lon,lat'");
        double[] corner = {to[0], from[1]};
        List<Object> segments = new ArrayList<>();
        double metres = 0;
        for (double[][] leg : new double[][][] {{from, corner}, {corner, to}}) {
            List<Object> points = new ArrayList<>();
            for (int i = 0; i <= 10; i++) {
                double lon = leg[0][0] + (leg[1][0] - leg[0][0]) * i / 10, lat = leg[0][1] + (leg[1][1] - leg[0][1]) * i / 10;
                points.add(Map.of("panorama", Map.of("lat", lat, "lng", lon)));
            }
            segments.add(Map.of("points", points));
            metres += distance(leg[0], leg[1]);
        }
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("totalDistance", Math.round(metres));
        summary.put("totalTime", Math.round(metres / (30000 / 3600.0)));
        summary.put("returnCode", 0);
        return Map.of("summary", summary, "route", segments);
    }

    // ---- helpers ----

    static Map<String, Object> apiResponse(int code, String message) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        response.put("message", message);
        return response;
    }

    /** A datenum (yyyyMMdd; yyyy-MM-dd also read), today when absent. */
    static LocalDate date(String datenum) {
        if (datenum == null || datenum.isEmpty()) return LocalDate.now();
        try {
            return LocalDate.parse(datenum.replace("-", ""), DATENUM);
        } catch (RuntimeException e) {
            throw new Failure(400, "bad datenum " + datenum);
        }
    }

    private static long millis(LocalDate date, int hour) {
        return date.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static double[] location(JsonObject request) {
        JsonObject location = request.has("location") && request.get("location").isJsonObject() ? request.getAsJsonObject("location") : null;
        JsonObject coords = location != null && location.has("coords") ? location.getAsJsonObject("coords") : null;
        return coords == null ? null : new double[] {coords.get("longitude").getAsDouble(), coords.get("latitude").getAsDouble()};
    }

    private static double[] lonLat(JsonObject o) {
        JsonArray geoloc = o.getAsJsonArray("geoloc");
        return new double[] {geoloc.get(0).getAsDouble(), geoloc.get(1).getAsDouble()};
    }

    private static double[] lonLat(String s) {
        String[] parts = s == null ? new String[0] : s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres between two [lon, lat] points. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]), dLon = Math.toRadians(b[0] - a[0]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String str(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
