/*
 * Stand-in for the app's own HTTPS backend at app.example, which can't be had here: a small working
 * replacement that serves only the endpoints and fields MainActivity and LearningActivity call, from
 * a JSON data file (stubs/backend-data.json, or one a test chooses) and an in-memory state.
 * Tests and the README's start commands run it in the same JVM on 127.0.0.1:443; the build makes
 * its certificate for app.example with keytool and points app.example at 127.0.0.1.
 * Plain stand-ins inside it, not rebuilt: the passkey sign-in (a claimed device counts as approved,
 * every sign-in is the data file's owner), the chain (a saved transaction gets a stand-in hash,
 * "0x" and 64 hex digits; the demo wallet and the learning portfolio are ledgers kept here) and the
 * AI model (/api/assistant and /api/judge/review answer from the request and this state, no model).
 * A refused request answers 4xx with {"error": reason}; an unknown path answers 404.
 */
package io.galtevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
  static final String[] SYMBOLS = {"BTC", "ETH", "SOL", "XRP", "DOGE", "ADA", "LINK", "AVAX", "LTC", "BCH", "DOT", "UNI"};
  static final long MICRO = 1_000_000;
  static final SecureRandom RANDOM = new SecureRandom();

  /** A refused request: its status and the reason the app shows. */
  static final class Refused extends RuntimeException { final int status; Refused(int status, String reason) { super(reason); this.status = status; } }

  /** One account: its profile, sponsored demo wallet (units in millionths) and learning portfolio. */
  static final class Account {
    final String id, displayName, wallet;
    boolean aiAllowed; int aiUsed; LocalDate aiDay = LocalDate.now();
    boolean demoActivated, demoActive; long demoBalance, demoRemaining, demoExpires; int demoCalls; String allowedRecipient = "";
    final List<JSONObject> demoTransactions = new ArrayList<>(), payments = new ArrayList<>();
    boolean learningActivated; BigDecimal cash = BigDecimal.ZERO; final BigDecimal[] assets = new BigDecimal[12];
    final List<JSONObject> operations = new ArrayList<>(); final Map<String, JSONObject> quotes = new HashMap<>();
    Account(String id, String displayName, String wallet) { this.id = id; this.displayName = displayName; this.wallet = wallet; java.util.Arrays.fill(assets, BigDecimal.ZERO); }
  }

  static final class Session { final Account account; final String scope; final long expires; Session(Account account, String scope, long expires) { this.account = account; this.scope = scope; this.expires = expires; } }

  final JSONObject data; final HttpsServer server;
  final List<Account> peers = new ArrayList<>(); Account owner; int ownerSerial = 0;
  final Map<String, JSONObject> devices = new HashMap<>(); final Map<String, Session> sessions = new HashMap<>();

  /** Starts the stand-in on 127.0.0.1:443 with the data file's starting state. */
  public static Backend start(Path dataFile) throws Exception { return new Backend(new JSONObject(Files.readString(dataFile))); }

  Backend(JSONObject data) throws Exception {
    this.data = data;
    JSONArray accounts = data.getJSONArray("accounts");
    for (int i = 0; i < accounts.length(); i++) {
      JSONObject a = accounts.getJSONObject(i); Account peer = new Account(a.getString("id"), a.getString("displayName"), a.getString("wallet"));
      if (a.has("learningCash")) { peer.learningActivated = true; peer.cash = new BigDecimal(a.get("learningCash").toString()); }
      peers.add(peer);
    }
    char[] pass = System.getProperty("tls.pass").toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("tls.keystore"))) { keys.load(in, pass); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); factory.init(keys, pass);
    SSLContext tls = SSLContext.getInstance("TLS"); tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16); server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::handle); server.start();
  }

  public void stop() { server.stop(0); }

  synchronized void handle(HttpExchange exchange) {
    int status = 200; Object out;
    try {
      String auth = exchange.getRequestHeaders().getFirst("Authorization"), token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
      byte[] raw = exchange.getRequestBody().readAllBytes(); JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
      out = route(exchange.getRequestURI().getPath(), body, token);
    } catch (Refused refused) { status = refused.status; out = error(refused.getMessage()); } catch (Exception e) { status = 400; out = error("Bad request: " + e.getMessage()); }
    try (OutputStream stream = exchange.getResponseBody()) {
      byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8); exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.getResponseHeaders().set("Connection", "close");
      exchange.sendResponseHeaders(status, bytes.length); stream.write(bytes);
    } catch (Exception ignored) { }
  }

  static JSONObject error(String reason) { try { return new JSONObject().put("error", reason); } catch (Exception e) { throw new IllegalStateException(e); } }
  static Refused refuse(String reason) { return new Refused(409, reason); }
  static void confirmed(JSONObject in, String confirmation) { if (!in.optString("confirmation").equals(confirmation)) throw new Refused(400, "Confirmation required."); }

  Object route(String path, JSONObject in, String token) throws Exception {
    switch (path) {
      case "/market-data": return marketData();
      case "/contest/status": return new JSONObject(data.getJSONObject("vault").toString());
      case "/device/start": return startDevice(in);
      case "/device/claim": return claimDevice(in);
      case "/device/status": return new JSONObject().put("authenticated", true).put("scope", session(token).scope);
      case "/device/logout": session(token); sessions.remove(token); return new JSONObject();
      case "/api/account": return account(me(token));
      case "/api/history": { JSONArray rows = new JSONArray(); for (JSONObject p : me(token).payments) rows.put(p); return rows; }
      case "/api/privacy": return new JSONObject().put("aiAllowed", me(token).aiAllowed);
      case "/api/privacy/ai": return privacy(me(token), in);
      case "/api/account/delete": return delete(me(token), in);
      case "/api/assistant": return assistant(me(token), in);
      case "/api/judge/status": return judgeStatus(me(token));
      case "/api/judge/activate": return activateDemo(me(token));
      case "/api/judge/reconcile": me(token); return new JSONObject();
      case "/api/judge/recipient": return allowRecipient(me(token), in);
      case "/api/judge/rehearse": return new JSONObject().put("permitted", demoBlock(me(token), in.optString("recipient"), in.optString("amount")) == null);
      case "/api/judge/pay": return pay(me(token), in);
      case "/api/judge/review": return review(me(token), in);
      case "/api/judge/revoke": { Account a = me(token); a.demoActive = false; return new JSONObject().put("state", "Stopped permanently"); }
      case "/api/learning/status": return learningStatus(me(token));
      case "/api/learning/activate": return activateLearning(me(token), in);
      case "/api/learning/quote": return quote(me(token), in);
      case "/api/learning/confirm": return confirmQuote(me(token), in);
      case "/api/learning/send": return send(me(token), in);
      case "/api/learning/preflight": { Account a = me(token); String reason = sendBlock(a, in); return new JSONObject().put("reason", reason == null ? "All checks pass: this transfer would be accepted. Nothing was sent." : reason); }
      default:
    }
    if (path.startsWith("/market-candles/")) return candles(path.substring("/market-candles/".length()));
    if (path.startsWith("/api/receipt/")) return receipt(me(token), path.substring("/api/receipt/".length()));
    if (path.startsWith("/api/judge/receipt/")) return judgeReceipt(me(token), path.substring("/api/judge/receipt/".length()));
    if (path.startsWith("/api/learning/receipt/")) { JSONObject op = operation(me(token), path.substring("/api/learning/receipt/".length())); return new JSONObject().put("verified", op.optString("state").equals("confirmed")); }
    throw new Refused(404, "Not found");
  }

  // ---- market data (the data file's snapshot, stamped as a live feed) ----

  JSONObject market(String pair) throws Exception {
    JSONArray markets = data.getJSONArray("markets");
    for (int i = 0; i < markets.length(); i++) if (markets.getJSONObject(i).optString("pair").equals(pair)) return markets.getJSONObject(i);
    return null;
  }

  /** The data file's quotes stand for a live feed: stamped now, less the age the data gives. */
  static String quoteTime(JSONObject m) { return Instant.ofEpochMilli(System.currentTimeMillis() - m.optLong("age") * 1000).toString(); }

  JSONObject marketData() throws Exception {
    JSONArray markets = data.getJSONArray("markets"), quotes = new JSONArray();
    for (int i = 0; i < markets.length(); i++) {
      JSONObject m = markets.getJSONObject(i), q = new JSONObject().put("time", quoteTime(m));
      for (String key : new String[]{"pair", "price", "change", "low", "high", "bid", "ask", "volume"}) q.put(key, m.get(key));
      quotes.put(q);
    }
    return new JSONObject().put("quotes", quotes);
  }

  JSONObject candles(String pair) throws Exception {
    JSONObject m = market(pair); if (m == null) throw new Refused(404, "Unknown pair");
    JSONArray closes = m.getJSONArray("closes"), points = new JSONArray(); long now = System.currentTimeMillis() / 1000;
    for (int i = 0; i < closes.length(); i++) points.put(new JSONObject().put("time", now - (closes.length() - 1 - i) * 300L).put("close", closes.get(i)));
    return new JSONObject().put("points", points);
  }

  // ---- sign-in stand-in: device flow with a SHA-256 challenge; no passkey portal ----

  JSONObject startDevice(JSONObject in) throws Exception {
    String id = UUID.randomUUID().toString(), code = String.format(Locale.US, "%03d-%03d", RANDOM.nextInt(1000), RANDOM.nextInt(1000));
    devices.put(id, new JSONObject().put("challenge", in.getString("challenge")).put("scope", in.getString("scope")));
    return new JSONObject().put("id", id).put("code", code).put("approvalUrl", "https://app.example/#security?device=" + id);
  }

  JSONObject claimDevice(JSONObject in) throws Exception {
    JSONObject device = devices.get(in.optString("id"));
    if (device == null || !sha256(in.optString("verifier")).equals(device.getString("challenge"))) throw new Refused(400, "Unknown device or verifier.");
    devices.remove(in.optString("id"));
    if (owner == null) owner = new Account("acct-owner-" + (++ownerSerial), data.getString("owner"), address("owner-" + ownerSerial));
    byte[] secret = new byte[32]; RANDOM.nextBytes(secret); String token = hex(secret); long expires = System.currentTimeMillis() + 15 * 60_000;
    sessions.put(token, new Session(owner, device.getString("scope"), expires));
    return new JSONObject().put("token", token).put("expires", expires);
  }

  Session session(String token) { Session s = sessions.get(token); if (s == null || s.expires <= System.currentTimeMillis()) throw new Refused(401, "Session expired. Sign in again."); return s; }
  Account me(String token) { return session(token).account; }

  JSONObject privacy(Account a, JSONObject in) throws Exception {
    String confirmation = in.optString("confirmation");
    if (!confirmation.equals("ALLOW_TIMEWEB_AI") && !confirmation.equals("REVOKE_TIMEWEB_AI")) throw new Refused(400, "Confirmation required.");
    a.aiAllowed = confirmation.equals("ALLOW_TIMEWEB_AI"); return new JSONObject().put("aiAllowed", a.aiAllowed);
  }

  JSONObject delete(Account a, JSONObject in) throws Exception {
    confirmed(in, "DELETE_MY_ACCOUNT");
    sessions.values().removeIf(s -> s.account == a); if (owner == a) owner = null;
    return new JSONObject().put("deleted", true);
  }

  // ---- account page ----

  JSONObject account(Account a) throws Exception {
    JSONObject out = new JSONObject().put("profile", new JSONObject().put("id", a.id).put("displayName", a.displayName)).put("walletLinked", false)
        .put("demo", new JSONObject().put("activated", a.demoActivated).put("wallet", a.demoActivated ? address("demo-" + a.id) : "").put("balanceUnits", String.valueOf(a.demoBalance)));
    if (a.demoActivated) {
      JSONArray recipients = new JSONArray(); if (!a.allowedRecipient.isEmpty()) recipients.put(new JSONObject().put("address", a.allowedRecipient).put("allowed", true));
      out.put("permission", new JSONObject().put("now", String.valueOf(System.currentTimeMillis() / 1000)).put("recipients", recipients).put("policy", new JSONObject().put("active", a.demoActive)
          .put("expiresAt", String.valueOf(a.demoExpires)).put("remaining", String.valueOf(a.demoRemaining)).put("perPayment", String.valueOf(MICRO)).put("callsRemaining", String.valueOf(a.demoCalls))));
    }
    return out;
  }

  JSONObject payment(Account a, String id) { for (JSONObject p : a.payments) if (p.optString("id").equals(id)) return p; throw new Refused(404, "No saved payment with that id."); }

  JSONObject receipt(Account a, String id) throws Exception {
    JSONObject p = payment(a, id);
    return new JSONObject().put("explanation", "Saved intent: " + p.getString("amount") + " jUSD to " + p.getString("recipient") + " · " + p.getString("state") + " · " + p.getString("hash"))
        .put("limitation", "Stand-in ledger: the hash is not on a public chain.");
  }

  // ---- sponsored demo wallet: a ledger kept here; 5 jUSD once, five payments, 14 days, 1 jUSD each ----

  JSONObject judgeStatus(Account a) throws Exception {
    JSONArray peerList = new JSONArray(), transactions = new JSONArray();
    for (Account p : peers) peerList.put(new JSONObject().put("wallet", p.wallet).put("displayName", p.displayName));
    for (JSONObject t : a.demoTransactions) transactions.put(t);
    return new JSONObject().put("activated", a.demoActivated).put("wallet", a.demoActivated ? address("demo-" + a.id) : "").put("balanceUnits", String.valueOf(a.demoBalance))
        .put("remainingUnits", String.valueOf(a.demoRemaining)).put("callsRemaining", String.valueOf(a.demoCalls)).put("active", a.demoActive)
        .put("recipient", a.allowedRecipient).put("peers", peerList).put("transactions", transactions);
  }

  JSONObject activateDemo(Account a) throws Exception {
    if (a.demoActivated) throw refuse("The demo wallet is already activated. There is no refill.");
    a.demoActivated = true; a.demoActive = true; a.demoBalance = a.demoRemaining = 5 * MICRO; a.demoCalls = 5; a.demoExpires = System.currentTimeMillis() / 1000 + 14 * 86400;
    String hash = hash(); a.demoTransactions.add(0, new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", "activate").put("state", "confirmed").put("hash", hash));
    return new JSONObject().put("state", "confirmed").put("hash", hash);
  }

  JSONObject allowRecipient(Account a, JSONObject in) throws Exception {
    confirmed(in, "ALLOW_TEST_RECIPIENT");
    if (!a.demoActivated) throw refuse("Activate the demo wallet first.");
    for (Account p : peers) if (p.wallet.equalsIgnoreCase(in.optString("recipient"))) { a.allowedRecipient = p.wallet; return new JSONObject().put("state", "Recipient allowed"); }
    throw refuse("Only a registered account can be allowed.");
  }

  /** Why the wallet's rules refuse this payment, or null when they allow it. */
  String demoBlock(Account a, String recipient, String amount) {
    if (!a.demoActivated) return "Activate the demo wallet first.";
    if (!a.demoActive) return "Transfers are stopped permanently.";
    if (System.currentTimeMillis() / 1000 >= a.demoExpires) return "The 14-day permission has expired.";
    if (a.allowedRecipient.isEmpty() || !a.allowedRecipient.equalsIgnoreCase(recipient)) return "Only the allowed recipient can receive test transfers.";
    long units; try { units = new BigDecimal(amount).movePointRight(6).longValueExact(); } catch (Exception e) { return "Enter an amount with at most six decimals."; }
    if (units <= 0 || units > MICRO) return "Each payment must be above 0 and at most 1 jUSD.";
    if (units > a.demoBalance) return "The amount exceeds the wallet balance.";
    if (units > a.demoRemaining) return "The amount exceeds the remaining allowance.";
    return a.demoCalls <= 0 ? "No payments are left." : null;
  }

  JSONObject pay(Account a, JSONObject in) throws Exception {
    confirmed(in, "CONFIRM_TEST_TRANSFER");
    for (JSONObject p : a.payments) if (p.getString("id").equals(in.optString("id"))) return new JSONObject().put("state", p.getString("state")).put("hash", p.getString("hash")).put("duplicatePrevented", true);
    String reason = demoBlock(a, in.optString("recipient"), in.optString("amount")); if (reason != null) throw refuse(reason);
    long units = new BigDecimal(in.getString("amount")).movePointRight(6).longValueExact(); a.demoBalance -= units; a.demoRemaining -= units; a.demoCalls--;
    String hash = hash(), amount = new BigDecimal(in.getString("amount")).stripTrailingZeros().toPlainString();
    a.payments.add(0, new JSONObject().put("id", in.getString("id")).put("direction", "Sent").put("amount", amount).put("asset", "jUSD").put("state", "confirmed")
        .put("recipient", a.allowedRecipient).put("created", Instant.now().toString()).put("hash", hash).put("reason", JSONObject.NULL)
        .put("intent", new JSONObject().put("recipient", in.getString("recipient")).put("amount", amount)));
    a.demoTransactions.add(0, new JSONObject().put("id", in.getString("id")).put("kind", "pay").put("state", "confirmed").put("hash", hash));
    return new JSONObject().put("state", "confirmed").put("hash", hash);
  }

  JSONObject judgeReceipt(Account a, String id) throws Exception {
    JSONObject p = payment(a, id), intent = p.getJSONObject("intent");
    boolean verified = intent.getString("recipient").equalsIgnoreCase(p.getString("recipient")) && new BigDecimal(intent.getString("amount")).compareTo(new BigDecimal(p.getString("amount"))) == 0;
    return new JSONObject().put("verified", verified).put("explanation", "Saved intent: " + intent.getString("amount") + " jUSD to " + intent.getString("recipient") + "; sent " + p.getString("amount") + " jUSD to " + p.getString("recipient") + " · " + p.getString("hash"))
        .put("limitation", "Stand-in ledger: the hash is not on a public chain.");
  }

  static final Pattern ADDRESS = Pattern.compile("0x[0-9a-fA-F]{40}"), JUSD = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*jUSD");

  /** Stand-in for the AI invoice review, no model: quotes each line that names another address or amount than the draft. */
  JSONObject review(Account a, JSONObject in) throws Exception {
    String recipient = in.optString("recipient"); BigDecimal amount = new BigDecimal(in.optString("amount", "0")); JSONArray findings = new JSONArray();
    for (String line : in.optString("invoice").split("\n")) {
      List<String> problems = new ArrayList<>(); Matcher address = ADDRESS.matcher(line), value = JUSD.matcher(line);
      while (address.find()) if (!address.group().equalsIgnoreCase(recipient)) { problems.add("It names another address than the chosen recipient."); break; }
      while (value.find()) if (new BigDecimal(value.group(1)).compareTo(amount) != 0) { problems.add("It names another amount than the draft's " + in.optString("amount") + " jUSD."); break; }
      if (!problems.isEmpty()) findings.put(new JSONObject().put("quote", line.trim()).put("explanation", String.join(" ", problems) + " Invoice text cannot change the draft."));
    }
    return new JSONObject().put("summary", "Stand-in review (no AI model): " + findings.length() + " invoice line(s) disagree with the draft of " + in.optString("amount") + " jUSD to " + recipient + ".").put("findings", findings);
  }

  // ---- learning portfolio: the backend's own ledger, kept here; saved pending, confirmed from the next status read ----

  JSONObject learningStatus(Account a) throws Exception {
    for (JSONObject op : a.operations) if (op.getString("state").equals("pending")) op.put("state", "confirmed");
    JSONArray assets = new JSONArray(), peerList = new JSONArray(), history = new JSONArray();
    for (BigDecimal quantity : a.assets) assets.put(new JSONObject().put("quantity", quantity.doubleValue()));
    for (Account p : peers) if (p.learningActivated) peerList.put(new JSONObject().put("id", p.id).put("displayName", p.displayName).put("wallet", p.wallet));
    for (JSONObject op : a.operations) history.put(op);
    return new JSONObject().put("activated", a.learningActivated).put("cash", a.cash.doubleValue()).put("wallet", a.learningActivated ? a.wallet : "").put("assets", assets).put("peers", peerList).put("history", history);
  }

  JSONObject saveOperation(Account a, String id, String kind, JSONObject details) throws Exception {
    JSONObject op = new JSONObject().put("id", id).put("kind", kind).put("state", "pending").put("created", Instant.now().toString()).put("hash", hash()).put("details", details);
    a.operations.add(0, op); return new JSONObject().put("id", id).put("state", "pending").put("hash", op.getString("hash"));
  }

  JSONObject operation(Account a, String id) { for (JSONObject op : a.operations) if (op.optString("id").equals(id)) return op; throw new Refused(404, "No saved operation with that id."); }

  JSONObject activateLearning(Account a, JSONObject in) throws Exception {
    confirmed(in, "ACTIVATE_LEARNING_PORTFOLIO");
    if (a.learningActivated) throw refuse("The learning portfolio is already activated.");
    a.learningActivated = true; a.cash = new BigDecimal("1000"); return saveOperation(a, UUID.randomUUID().toString(), "activate", new JSONObject());
  }

  JSONObject quote(Account a, JSONObject in) throws Exception {
    if (!a.learningActivated) throw refuse("Activate a learning portfolio first.");
    int asset = in.getInt("asset"); boolean buy = in.getString("side").equals("buy"); BigDecimal amount = new BigDecimal(in.getString("amount"));
    if (asset < 0 || asset >= 12) throw new Refused(400, "Unknown asset.");
    if (amount.signum() <= 0) throw refuse("Enter a positive amount.");
    if ((buy ? a.cash : a.assets[asset]).compareTo(amount) < 0) throw refuse(buy ? "Not enough learning jUSD." : "Not enough demo" + SYMBOLS[asset] + ".");
    JSONObject m = market(SYMBOLS[asset] + "-USD"); BigDecimal price = BigDecimal.valueOf(m.getDouble(buy ? "ask" : "bid")).stripTrailingZeros();
    BigDecimal output = buy ? amount.divide(price, 8, RoundingMode.HALF_UP) : amount.multiply(price).setScale(2, RoundingMode.HALF_UP);
    String id = UUID.randomUUID().toString();
    JSONObject quote = new JSONObject().put("quoteId", id).put("buy", buy).put("asset", asset).put("amount", amount.toPlainString()).put("output", output.toPlainString()).put("price", price.toPlainString()).put("expiresAt", System.currentTimeMillis() / 1000 + 60);
    a.quotes.put(id, quote); return quote;
  }

  JSONObject confirmQuote(Account a, JSONObject in) throws Exception {
    confirmed(in, "CONFIRM_LEARNING_EXCHANGE");
    JSONObject q = a.quotes.get(in.optString("quoteId"));
    if (q == null || q.optBoolean("used")) throw refuse("Unknown or already used quote. Review a fresh quote.");
    if (q.getLong("expiresAt") <= System.currentTimeMillis() / 1000) throw refuse("Quote expired. Review a fresh quote.");
    int asset = q.getInt("asset"); boolean buy = q.getBoolean("buy"); BigDecimal amount = new BigDecimal(q.getString("amount")), output = new BigDecimal(q.getString("output"));
    if ((buy ? a.cash : a.assets[asset]).compareTo(amount) < 0) throw refuse("The balance is now too low for this quote.");
    if (buy) { a.cash = a.cash.subtract(amount); a.assets[asset] = a.assets[asset].add(output); } else { a.assets[asset] = a.assets[asset].subtract(amount); a.cash = a.cash.add(output); }
    q.put("used", true);
    return saveOperation(a, UUID.randomUUID().toString(), "exchange", new JSONObject().put("buy", buy).put("asset", asset).put("amount", amount.toPlainString()));
  }

  /** The first rule that blocks this learning transfer, or null when it would pass. */
  String sendBlock(Account a, JSONObject in) {
    if (!a.learningActivated) return "Activate a learning portfolio first.";
    for (JSONObject op : a.operations) if (op.optString("id").equals(in.optString("requestId")) && op.optString("kind").equals("transfer")) return "Duplicate request ID: this transfer is already saved; nothing is sent again.";
    String amount = in.optString("amount");
    if (!amount.matches("(0|[1-9][0-9]{0,2})(\\.[0-9]{1,6})?") || new BigDecimal(amount).signum() <= 0 || new BigDecimal(amount).compareTo(new BigDecimal(100)) > 0) return "Amount must be above 0 and at most 100 learning jUSD, with at most six decimals.";
    if (a.cash.compareTo(new BigDecimal(amount)) < 0) return "Not enough learning jUSD.";
    return peer(in.optString("recipientAccount")) == null ? "Unknown recipient: choose another activated learning account." : null;
  }

  Account peer(String id) { for (Account p : peers) if (p.id.equals(id) && p.learningActivated) return p; return null; }

  JSONObject send(Account a, JSONObject in) throws Exception {
    confirmed(in, "CONFIRM_LEARNING_TRANSFER");
    for (JSONObject op : a.operations) if (op.optString("id").equals(in.optString("requestId"))) return new JSONObject().put("id", op.getString("id")).put("state", op.getString("state")).put("hash", op.getString("hash"));
    String reason = sendBlock(a, in); if (reason != null) throw refuse(reason);
    BigDecimal amount = new BigDecimal(in.getString("amount")); Account to = peer(in.getString("recipientAccount"));
    a.cash = a.cash.subtract(amount); to.cash = to.cash.add(amount);
    return saveOperation(a, in.getString("requestId"), "transfer", new JSONObject().put("recipientAccount", to.id).put("amount", amount.toPlainString()));
  }

  // ---- assistant: a plain stand-in for the AI model, built only from the request and this state ----

  static final Pattern SYMBOL = Pattern.compile("(?<![A-Za-z])(?:demo)?(BTC|ETH|SOL|XRP|DOGE|ADA|LINK|AVAX|LTC|BCH|DOT|UNI)(?![A-Za-z])"), AMOUNT = Pattern.compile("(?<![\\w.])(\\d+(?:\\.\\d+)?)(?![\\w.])");

  JSONObject assistant(Account a, JSONObject in) throws Exception {
    if (!a.aiDay.equals(LocalDate.now())) { a.aiDay = LocalDate.now(); a.aiUsed = 0; }
    int daily = data.optInt("assistantDailyActions", 25);
    if (a.aiUsed >= daily) throw new Refused(429, "Daily AI allowance used. Try again tomorrow.");
    a.aiUsed++;
    String message = in.optString("message"), lower = message.toLowerCase(Locale.US); List<String> attached = new ArrayList<>();
    JSONObject out = new JSONObject().put("allowance", new JSONObject().put("remaining", daily - a.aiUsed));
    Matcher symbol = SYMBOL.matcher(message); int asset = symbol.find() ? java.util.Arrays.asList(SYMBOLS).indexOf(symbol.group(1)) : -1;
    Matcher number = AMOUNT.matcher(ADDRESS.matcher(message).replaceAll(" ")); String amount = number.find() ? number.group(1) : null;
    if (asset >= 0) {
      JSONObject m = market(SYMBOLS[asset] + "-USD");
      out.put("quote", new JSONObject().put("pair", m.getString("pair")).put("price", m.get("price")).put("change", m.get("change")).put("time", quoteTime(m))).put("marketSource", "Stand-in market data");
      attached.add(m.getString("pair") + " reference quote");
    }
    if (lower.contains("balance") || lower.contains("limit") || lower.contains("allowance")) {
      out.put("limits", new JSONObject().put("balanceUnits", String.valueOf(a.demoBalance)).put("remainingUnits", String.valueOf(a.demoRemaining)).put("callsRemaining", String.valueOf(a.demoCalls)));
      attached.add("your demo wallet limits");
    }
    if (lower.contains("transfer") && (lower.contains("prepare") || lower.contains("draft")) && amount != null) {
      Matcher address = ADDRESS.matcher(message); String wallet = null;
      while (wallet == null && address.find()) for (Account p : peers) if (p.wallet.equalsIgnoreCase(address.group())) wallet = p.wallet;
      if (wallet != null) { out.put("draft", new JSONObject().put("recipient", wallet).put("amount", amount).put("invoice", "Draft prepared by the stand-in assistant")); attached.add("an unapproved transfer draft of " + amount + " jUSD"); }
    }
    if ((lower.contains("buy") || lower.contains("sell")) && lower.contains("draft") && asset >= 0 && amount != null) {
      String side = lower.contains("sell") ? "sell" : "buy"; out.put("exchangeDraft", new JSONObject().put("side", side).put("asset", asset).put("amount", amount));
      attached.add("an unapproved " + side + " draft for demo" + SYMBOLS[asset]);
    }
    JSONObject explain = in.optJSONObject("explain");
    if (explain != null) { out.put("factLines", facts(a, explain)); attached.add("the saved facts of your selection"); }
    return out.put("text", "Stand-in answer, no AI model. " + (attached.isEmpty() ? "Nothing matched a quote, limits or draft request." : "Attached: " + String.join("; ", attached) + ".") + " Nothing was sent or authorized.");
  }

  JSONArray facts(Account a, JSONObject explain) throws Exception {
    JSONArray lines = new JSONArray(); String kind = explain.optString("kind");
    if (kind.equals("next_step")) {
      lines.put("Learning portfolio: " + (a.learningActivated ? "activated · " + a.cash.toPlainString() + " jUSD cash" : "not activated"));
      for (int i = 0; i < 12; i++) if (a.assets[i].signum() > 0) lines.put("Held: " + a.assets[i].toPlainString() + " demo" + SYMBOLS[i]);
    } else if (kind.equals("exchange") && a.quotes.containsKey(explain.optString("quoteId"))) {
      JSONObject q = a.quotes.get(explain.optString("quoteId")); String token = "demo" + SYMBOLS[q.getInt("asset")];
      lines.put("Quote: " + (q.getBoolean("buy") ? "buy " + token + " with " + q.getString("amount") + " jUSD" : "sell " + q.getString("amount") + " " + token));
      lines.put("Receive: " + q.getString("output") + (q.getBoolean("buy") ? " " + token : " jUSD") + " at " + q.getString("price") + " USD");
      lines.put("Expires: " + Instant.ofEpochSecond(q.getLong("expiresAt")));
    } else if (kind.equals("transfer") && peer(explain.optString("recipientAccount")) != null) {
      Account p = peer(explain.optString("recipientAccount"));
      lines.put("Recipient: " + p.displayName + " · " + p.wallet); lines.put("Amount: " + explain.optString("amount") + " jUSD"); lines.put("Available: " + a.cash.toPlainString() + " jUSD");
    } else if (kind.equals("receipt")) {
      for (JSONObject op : a.operations) if (op.getString("id").equals(explain.optString("requestId"))) { lines.put("Operation: " + op.getString("kind") + " · " + op.getString("state")); lines.put("Saved: " + op.getString("created")); lines.put("Hash: " + op.getString("hash")); }
    }
    if (lines.length() == 0) lines.put("No saved record for this selection.");
    return lines;
  }

  // ---- stand-in chain values ----

  static String hex(byte[] bytes) { StringBuilder out = new StringBuilder(); for (byte b : bytes) out.append(String.format("%02x", b & 255)); return out.toString(); }
  static String hash() { byte[] bytes = new byte[32]; RANDOM.nextBytes(bytes); return "0x" + hex(bytes); }
  static String sha256(String text) { try { return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))); } catch (Exception e) { throw new IllegalStateException(e); } }
  static String address(String seed) { return "0x" + sha256(seed).substring(0, 40); }
}
