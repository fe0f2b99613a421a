/*
 * Part of the backend stand-in: payments. Saved cards (added through the add-card web page), the
 * promos every customer has (data/vendor_promos.json) and the coupons a customer applied by code
 * (data/promo_codes.json), the promo effect on a bill, the customer wallet and the pending amount.
 * Cards are charged through Billing.
 */
package com.mivalio.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class PaymentsApi {
    private static final int CARD = 2;
    private static final long CARD_METHODS = 2 | 4;
    private static final long WALLET = 2147483648L;
    private static final int PAYMENT_TYPE_PAID = 1;
    private static final int PAYMENT_TYPE_ADDED = 2;

    private static final class Card {
        final String cardId;
        final String last4Digits;
        final String brand;

        Card(String cardId, String last4Digits, String brand) {
            this.cardId = cardId;
            this.last4Digits = last4Digits;
            this.brand = brand;
        }
    }

    private static final class Wallet {
        double balance;
        /** Newest first. */
        final List<JsonObject> transactions = new ArrayList<>();
    }

    private static final class State {
        final Map<Integer, List<Card>> cards = new ConcurrentHashMap<>();
        final Map<Integer, JsonArray> coupons = new ConcurrentHashMap<>();
        final Map<Integer, Wallet> wallets = new ConcurrentHashMap<>();
        /** Charges waiting for the customer's confirmation on the card authentication page. */
        final Map<String, Users.User> authentications = new ConcurrentHashMap<>();
        final AtomicInteger nextId = new AtomicInteger(1);

        Wallet wallet(Users.User user) {
            return wallets.computeIfAbsent(user.userId, key -> new Wallet());
        }

        Card card(Users.User user, String cardId) {
            for (Card card : cards.getOrDefault(user.userId, new ArrayList<>())) {
                if (card.cardId.equals(cardId)) {
                    return card;
                }
            }
            return null;
        }
    }

    private PaymentsApi() {
    }

    static void register(Backend backend) {
        State state = new State();
        backend.route("fetch_merchant_cards", request -> cards(backend, state, request));
        backend.route("add_cards_view", request -> addCardPage(backend, state, request));
        backend.route("add_card_success", request -> page("<p>Card saved.</p>"));
        backend.route("add_card_error", request -> page("<p>Card not saved.</p>"));
        backend.route("get_promo", request -> promos(state, request.user(backend)));
        backend.route("apply_promo", request -> applyPromo(backend, state, request));
        backend.route("get_wallet", request -> wallet(backend, state, request));
        backend.route("add_money_to_wallet", request -> addMoney(backend, state, request));
        backend.route("pay_pending_amount", request -> payPendingAmount(backend, state, request));
        backend.route("card_authentication", request -> authenticate(backend, state, request));
    }

    /**
     * The bill of an amount with the promo benefit the app sent (benefit_type, promo_value): a fixed
     * amount off (1), a free task (2) or a percentage off (3); credits (0) go to the account and
     * leave the bill as it is. The fare estimate and the bill breakdown answer with it.
     */
    static JsonObject bill(double amount, Backend.Request request) {
        double promoValue = request.doubleParam("promo_value", 0);
        double discount;
        switch (request.intParam("benefit_type", 0)) {
            case 1:
                discount = Math.min(promoValue, amount);
                break;
            case 2:
                discount = amount;
                break;
            case 3:
                discount = amount * Math.min(promoValue, 100) / 100;
                break;
            default:
                discount = 0;
        }
        discount = Math.round(discount * 100) / 100.0;
        JsonObject bill = new JsonObject();
        bill.addProperty("amount", amount);
        bill.addProperty("discount", discount);
        bill.addProperty("net_amount", Math.round((amount - discount) * 100) / 100.0);
        return bill;
    }

    /** The user's saved cards of the payment methods sent; none is the "No data found" refusal. */
    private static List<JsonObject> cards(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        List<JsonObject> result = new ArrayList<>();
        if ((Long.parseLong(request.require("payment_method")) & CARD) != 0) {
            for (Card card : state.cards.getOrDefault(user.userId, new ArrayList<>())) {
                JsonObject json = new JsonObject();
                json.addProperty("card_id", card.cardId);
                json.addProperty("payment_method", CARD);
                json.addProperty("last4_digits", card.last4Digits);
                json.addProperty("brand", card.brand);
                result.add(json);
            }
        }
        if (result.isEmpty()) {
            throw new Backend.ApiException(400, "No data found");
        }
        return result;
    }

    /**
     * The add-card page: a form that posts back here; a valid card (Luhn check, expiry not past,
     * 3 or 4 digit CVC) is saved and the page goes on to add_card_success, any other to add_card_error.
     */
    private static byte[] addCardPage(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        String number = request.param("card_number");
        if (number == null) {
            return page("<form method=\"post\" action=\"add_cards_view\">"
                    + "<input type=\"hidden\" name=\"access_token\" value=\"" + user.accessToken + "\">"
                    + "<input name=\"card_number\" placeholder=\"Card number\" inputmode=\"numeric\">"
                    + "<input name=\"exp_month\" placeholder=\"MM\" inputmode=\"numeric\">"
                    + "<input name=\"exp_year\" placeholder=\"YYYY\" inputmode=\"numeric\">"
                    + "<input name=\"cvc\" placeholder=\"CVC\" inputmode=\"numeric\">"
                    + "<button type=\"submit\">Save card</button></form>");
        }
        number = number.replaceAll("[ -]", "");
        Calendar now = Calendar.getInstance();
        int month = request.intParam("exp_month", 0);
        int year = request.intParam("exp_year", 0);
        boolean valid = number.matches("\\d{13,19}") && luhn(number)
                && month >= 1 && month <= 12
                && (year > now.get(Calendar.YEAR) || year == now.get(Calendar.YEAR) && month > now.get(Calendar.MONTH))
                && request.params.getOrDefault("cvc", "").matches("\\d{3,4}");
        if (!valid) {
            return redirect(backend.url() + "add_card_error");
        }
        String brand = number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "Mastercard"
                : number.matches("3[47].*") ? "American Express" : "Card";
        state.cards.computeIfAbsent(user.userId, key -> new ArrayList<>())
                .add(new Card("card_" + state.nextId.getAndIncrement(), number.substring(number.length() - 4), brand));
        return redirect(backend.url() + "add_card_success");
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The promos every customer has, and the coupons this customer applied. */
    private static JsonObject promos(State state, Users.User user) {
        JsonObject promos = Backend.data("vendor_promos.json").getAsJsonObject();
        promos.add("coupons", state.coupons.getOrDefault(user.userId, new JsonArray()));
        return promos;
    }

    /** Adds the coupon of a known code to the customer's coupons (once); an unknown code is refused. */
    private static JsonObject applyPromo(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        String code = request.require("promo_code").trim();
        for (JsonElement element : Backend.data("promo_codes.json").getAsJsonArray()) {
            JsonObject coupon = element.getAsJsonObject();
            if (coupon.get("promo_code").getAsString().equalsIgnoreCase(code)) {
                JsonArray coupons = state.coupons.computeIfAbsent(user.userId, key -> new JsonArray());
                if (!coupons.contains(coupon)) {
                    coupons.add(coupon);
                }
                return promos(state, user);
            }
        }
        throw new Backend.ApiException(400, "Invalid promo code");
    }

    /** The balance and the transactions from skip (newest first), at most limit of them. */
    private static JsonObject wallet(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Wallet wallet = state.wallet(request.user(backend));
        int skip = Math.max(0, request.intParam("skip", 0));
        int limit = Math.max(0, request.intParam("limit", 20));
        JsonObject data = new JsonObject();
        data.addProperty("wallet_balance", wallet.balance);
        JsonArray transactions = new JsonArray();
        synchronized (wallet) {
            for (JsonObject transaction : wallet.transactions.subList(Math.min(skip, wallet.transactions.size()),
                    Math.min(skip + limit, wallet.transactions.size()))) {
                transactions.add(transaction);
            }
        }
        data.add("transactions", transactions);
        return data;
    }

    /** Charges the saved card the amount and adds it to the wallet only when the charge was paid. */
    private static JsonObject addMoney(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        double amount = request.doubleParam("amount", 0);
        if (amount <= 0) {
            throw new Backend.ApiException(400, "Please enter a valid amount");
        }
        if (state.card(user, request.param("card_id")) == null) {
            throw new Backend.ApiException(400, "Card not found");
        }
        if (Billing.of(backend).charge() != Billing.Answer.PAID) {
            throw new Backend.ApiException(400, "The payment was declined");
        }
        Wallet wallet = state.wallet(user);
        record(state, wallet, PAYMENT_TYPE_ADDED, amount);
        JsonObject data = new JsonObject();
        data.addProperty("wallet_balance", wallet.balance);
        return data;
    }

    private static void record(State state, Wallet wallet, int paymentType, double amount) {
        synchronized (wallet) {
            wallet.balance += paymentType == PAYMENT_TYPE_PAID ? -amount : amount;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject transaction = new JsonObject();
            transaction.addProperty("id", state.nextId.getAndIncrement());
            transaction.addProperty("payment_type", paymentType);
            transaction.addProperty("amount", amount);
            transaction.addProperty("closing_balance", wallet.balance);
            transaction.addProperty("payment_datetime", format.format(new Date()));
            wallet.transactions.add(0, transaction);
        }
    }

    /**
     * Pays the amount the customer owes from the wallet or with a saved card. A card whose bank
     * asks for confirmation answers stripe_data, the authentication page, and is paid there.
     */
    private static JsonObject payPendingAmount(Backend backend, State state, Backend.Request request) throws Backend.ApiException {
        Users.User user = request.user(backend);
        double amount = user.pendingAmount;
        if (amount <= 0) {
            throw new Backend.ApiException(400, "Nothing to pay");
        }
        long method = (long) request.doubleParam("payment_method", 0);
        JsonObject data = new JsonObject();
        if (method == WALLET) {
            Wallet wallet = state.wallet(user);
            synchronized (wallet) {
                if (wallet.balance < amount) {
                    throw new Backend.ApiException(400, "Insufficient wallet balance");
                }
                record(state, wallet, PAYMENT_TYPE_PAID, amount);
            }
        } else if ((method & CARD_METHODS) != 0 && state.card(user, request.param("card_id")) != null) {
            Billing.Answer answer = Billing.of(backend).charge();
            if (answer == Billing.Answer.UNPAID) {
                throw new Backend.ApiException(400, "The payment was declined");
            }
            if (answer == Billing.Answer.AUTHENTICATION_REQUIRED) {
                String paymentId = "pay_" + state.nextId.getAndIncrement();
                state.authentications.put(paymentId, user);
                data.addProperty("stripe_data", "<html><body><p>Confirm the payment of " + amount + "</p>"
                        + "<form method=\"post\" action=\"" + backend.url() + "card_authentication\">"
                        + "<input type=\"hidden\" name=\"payment_id\" value=\"" + paymentId + "\">"
                        + "<button name=\"action\" value=\"confirm\">Confirm</button>"
                        + "<button name=\"action\" value=\"decline\">Decline</button></form></body></html>");
                return data;
            }
        } else {
            throw new Backend.ApiException(400, "Choose a saved card or the wallet");
        }
        user.pendingAmount = 0;
        return data;
    }

    /**
     * The card authentication page's answer: a confirmed payment clears the pending amount and goes
     * on to status=succeeded, a declined or unknown one to status=error.
     */
    private static byte[] authenticate(Backend backend, State state, Backend.Request request) {
        String action = request.param("action");
        if (action == null) {
            return page("<p>Payment " + ("succeeded".equals(request.param("status")) ? "confirmed" : "not confirmed") + ".</p>");
        }
        String paymentId = request.param("payment_id");
        Users.User user = paymentId == null ? null : state.authentications.remove(paymentId);
        boolean succeeded = user != null && action.equals("confirm");
        if (succeeded) {
            user.pendingAmount = 0;
        }
        return redirect(backend.url() + "card_authentication?payment_id=" + paymentId + "&status=" + (succeeded ? "succeeded" : "error"));
    }

    private static byte[] redirect(String url) {
        return ("<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + url + "\"></head>"
                + "<body><a href=\"" + url + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] page(String body) {
        return ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }
}
