/*
 * Builds every backend address by appending a fixed path to a shared static base URL and pairs
 * most with a tag string naming that request. A few requests are made here directly: post
 * serialises a body with the shared Gson and sends it through call, and findNaverCarRoute sends a
 * GET through the same call. call opens an HttpURLConnection, writes any body, and parses the
 * reply, from the error stream for status 400 and up, into the asked type. setBaseUrl must run
 * before any address is built.
 */
package com.elterio.me.hottel.server;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

/**
 * The app's backend: one address per endpoint, under the base address that GlobalApplication reads
 * from the setting R.string.server_base_url, and the calls that block (made from AsyncTasks).
 */
public class HottelServerApi {

    /**
     * One Gson shared by every request here and handed out by getGson, so bodies and replies use
     * the same settings; with defaults, null fields are omitted.
     */
    private static final Gson gson = new Gson();

    /**
     * Unset until setBaseUrl; before that, string concatenation makes every address begin with
     * "null".
     */
    private static String baseUrl;

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static Gson getGson() {
        return gson;
    }

    /** Hex of the SHA-1 digest of the text's UTF-8 bytes. */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving 40 characters; "%02x" keeps
        // the leading zero of bytes below 0x10 and prints negative bytes as their unsigned value.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String getLoginUrl() { return baseUrl + "user/login"; }
    /**
     * Each tag getter returns a fixed name paired with the address beside it; the address getters
     * only append a path to baseUrl.
     */
    public static String getTagLogin() { return "login"; }

    /** GET: the request appends its params, so the address ends with "?". */
    public static String getUrlHotelDetail() { return baseUrl + "hotel/detail?"; }
    public static String getTagHotelDetail() { return "hotel_detail"; }

    public static String getUrlUserInformation() { return baseUrl + "user/info"; }
    public static String getTagUserInfo() { return "user_info"; }

    public static String getUrlInviteInfo() { return baseUrl + "user/invite"; }
    public static String getTagInviteInfo() { return "invite_info"; }

    public static String getUrlHottelList() { return baseUrl + "hotel/list"; }
    public static String getTagHottelList() { return "hottel_list"; }

    /** GET: the request appends its params, so the address ends with "?". */
    public static String getUrlHottelSearchList() { return baseUrl + "hotel/search?"; }
    public static String getTagHottelSearchList() { return "hottel_search_list"; }

    public static String getUrlSearchKeyword() { return baseUrl + "hotel/keyword"; }
    public static String getTagHottelSearchKeyword() { return "hottel_search_keyword"; }

    public static String getUrlGetSearchKeyword() { return baseUrl + "search/keyword"; }
    public static String getTagGetSearchKeyword() { return "get_search_keyword"; }

    public static String getUrlPlaceKeyword() { return baseUrl + "search/place"; }
    public static String getTagPlaceKeyword() { return "place_keyword"; }

    public static String getUrlCoinPromotion() { return baseUrl + "coin/promotion"; }
    public static String getTagCoinPromotion() { return "coin_promotion"; }

    public static String getUrlCoinHistory() { return baseUrl + "coin/history"; }
    public static String getTagCoinHistory() { return "coin_history"; }

    public static String getUrlSalesCoin() { return baseUrl + "coin/products"; }
    public static String getTagSalesCoin() { return "sales_coin"; }

    /** GET lists the cards (the caller adds "?"); requestCreditcardRegister POSTs a new one. */
    public static String getUrlCreditcardRegister() { return baseUrl + "card"; }
    public static String getTagGetCreditcard() { return "get_creditcard"; }

    public static String getUrlPaymentCheck() { return baseUrl + "payment/check"; }
    public static String getTagPaymentCheck() { return "payment_check"; }

    /** DELETE; the caller adds "?". */
    public static String getUrlReservedOrderDelete() { return baseUrl + "reservation"; }
    public static String getTagDeleteReservedOrder() { return "delete_reserved_order"; }

    public static String getUrlHottelReserveList() { return baseUrl + "reservation/list"; }
    public static String getTagReserveList() { return "reserve_list"; }

    public static String getUrlKeyStatus() { return baseUrl + "key/status"; }
    public static String getKeyStatusTag() { return "key_status"; }

    public static String getUrlMakeInvitation() { return baseUrl + "seos/invitation"; }
    public static String getTagSeosMakeInvitation() { return "seos_make_invitation"; }

    public static String getUrlBeaconCall() { return baseUrl + "beacon/call"; }
    public static String getTagBeaconCall() { return "beacon_call"; }

    /** The share link's prefix: the hotel id and "?checkin=…&channel=…" follow. */
    public static String getUrlBranchShareHotel() { return baseUrl + "share/hotel/"; }

    public ApiResponse requestUploadReview(ReviewRequest request) {
        return post("review", request);
    }

    public ApiResponse requestConcierge(String userKey, String phone) {
        // Sent as a two-key JSON object through the same post path as the typed bodies.
        HashMap<String, String> request = new HashMap<>();
        request.put("user_key", userKey);
        request.put("phone", phone);
        return post("concierge", request);
    }

    public ApiResponse requestCreditcardRegister(CardCipher card) {
        return post("card", card);
    }

    /** The car route between two points, or null when the server can't be reached or answers no JSON. */
    public RouteResponse findNaverCarRoute(LatLng start, int option, LatLng goal) {
        // Both points go longitude first, then latitude, appended in Double.toString form without
        // URL encoding.
        String query = "route/car?start=" + start.longitude + "," + start.latitude
                + "&goal=" + goal.longitude + "," + goal.latitude + "&option=" + option;
        return call("GET", query, null, RouteResponse.class);
    }

    /** The server's ApiResponse; one with code 408 when it can't be reached or answers no JSON. */
    private ApiResponse post(String path, Object body) {
        // call yields null on any I/O or parse failure; the fallback keeps callers from ever
        // receiving null.
        ApiResponse response = call("POST", path, gson.toJson(body), ApiResponse.class);
        return response != null ? response : new ApiResponse();
    }

    private <T> T call(String method, String path, String body, Class<T> type) {
        try {
            // path is appended to baseUrl as given, so any query string must already be part of
            // it.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setRequestMethod(method);
            // Connecting and reading are each capped at ten seconds; a timeout surfaces as an
            // IOException and so as a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                // Only requests with a body switch output on; the bytes are UTF-8 to match the
                // declared charset.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Replies with status 400 and up come from the error stream, so a JSON error body is
            // still parsed into the type; getErrorStream may return null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return null;
            }
            try {
                return gson.fromJson(new InputStreamReader(in, "UTF-8"), type);
            } finally {
                // Runs whether parsing succeeded or threw, so the stream and connection are
                // released before a JsonParseException reaches the catch.
                in.close();
                connection.disconnect();
            }
        } catch (IOException | JsonParseException e) {
            // Network, timeout and malformed-JSON failures all collapse into null, with the cause
            // discarded.
            return null;
        }
    }
}
