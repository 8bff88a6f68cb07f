/*
 * evaluateBatch builds one text prompt for all candidate goblins, sends it through ask with a
 * fixed system prompt, then parses the reply text and turns each entry of its "bids" array into a
 * bid through toBid and pickAction. The URL and model are read from system properties when an
 * instance is built. Each request adds to four atomic counters (calls, prompt tokens, completion
 * tokens, elapsed milliseconds), which the getAndReset methods read and zero together, giving
 * totals since the last read.
 */
package com.elnezo.gbd.client.ai.mind;

import com.elnezo.gbd.client.ai.arbiter.GoblinActionBid;
import com.elnezo.gbd.client.ai.arbiter.GoblinCandidateContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks a language model (OpenAI-style chat-completions endpoint) for one bid per
 * candidate goblin: which of its legal actions to take and how urgent it is.
 * The prompt is built from each goblin's mind (role directive, action criteria,
 * urgency rubric), the board text and the orders already committed this turn.
 * <p>
 * Settings: {@code gbd.jev.url} (default {@value #DEFAULT_URL}), {@code gbd.jev.model}
 * (default {@value #DEFAULT_MODEL}).
 * A goblin gets no bid when the model is unreachable or its answer cannot be used.
 */
public final class JevMindEvaluator {
    private static final Logger logger = LoggerFactory.getLogger(JevMindEvaluator.class);

    public static final String DEFAULT_URL = "http://localhost:8765/v1/chat/completions";
    public static final String DEFAULT_MODEL = "systemone";

    private static final String SYSTEM_PROMPT =
            "You command goblins in a turn-based tactics game. For every goblin listed, choose exactly one of its "
            + "numbered actions (or 0 to hold) and rate its urgency from 0 (pointless) to 10 (must happen now); "
            + "an urgency below 1 means the goblin holds. Follow each goblin's role, criteria and rubric, and do "
            + "not repeat work done by the orders already committed. Answer with JSON only, in this form: "
            + "{\"bids\":[{\"goblin\":<goblin id>,\"action\":<action number>,\"urgency\":<number>}]}";

    /**
     * Only connecting has a 5-second limit here; ask gives the whole request its own 120-second
     * limit.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    private final String url = System.getProperty("gbd.jev.url", DEFAULT_URL);
    private final String model = System.getProperty("gbd.jev.model", DEFAULT_MODEL);

    /**
     * Atomic so that concurrent calls count correctly; getAndSet reads and zeroes each counter in
     * one step, so no count is lost between the read and the reset.
     */
    private final AtomicInteger callCount = new AtomicInteger();
    private final AtomicInteger inputTokens = new AtomicInteger();
    private final AtomicInteger outputTokens = new AtomicInteger();
    private final AtomicLong durationMs = new AtomicLong();

    public JevMindEvaluator() {
    }

    /**
     * Asks the model for a bid of each eligible goblin, in one request.
     * @return bids by goblin id; goblins without a usable answer are absent
     */
    public Map<Integer, GoblinActionBid> evaluateBatch(List<GoblinCandidateContext> eligible, String boardContext, List<GoblinActionBid> committedOrders) {
        Map<Integer, GoblinActionBid> bids = new HashMap<>();
        if (eligible == null || eligible.isEmpty()) {
            return bids;
        }
        String answer = ask(buildPrompt(eligible, boardContext, committedOrders));
        // ask has already logged the failure; every goblin is left without a bid.
        if (answer == null) {
            return bids;
        }
        try {
            // Any text around the JSON, such as prose, is cut off: "Here: {"bids":[]} ok" is
            // reduced to "{"bids":[]}".
            int start = answer.indexOf('{');
            int end = answer.lastIndexOf('}');
            if (start < 0 || end < start) {
                throw new IllegalArgumentException("no JSON object in the answer");
            }
            // A top-level value that is not an object, or a "bids" member that is not an array,
            // throws and is caught below.
            JsonArray list = JsonParser.parseString(answer.substring(start, end + 1)).getAsJsonObject().getAsJsonArray("bids");
            if (list == null) {
                throw new IllegalArgumentException("no \"bids\" array in the answer");
            }
            for (JsonElement e : list) {
                GoblinActionBid bid = toBid(e, eligible);
                // When the model bids twice for the same goblin, the first bid is kept.
                if (bid != null && !bids.containsKey(bid.getGoblinId())) {
                    bids.put(bid.getGoblinId(), bid);
                }
            }
        } catch (RuntimeException e) {
            logger.warn("Jev: unusable model answer ({}): {}", e.getMessage(), answer);
        }
        // Counts goblins the model skipped as well as rejected bids; 5 eligible goblins with 3
        // bids logs "2 of 5".
        if (bids.size() < eligible.size()) {
            logger.info("Jev: {} of {} goblins got no bid", eligible.size() - bids.size(), eligible.size());
        }
        return bids;
    }

    private static String buildPrompt(List<GoblinCandidateContext> eligible, String boardContext, List<GoblinActionBid> committedOrders) {
        StringBuilder sb = new StringBuilder();
        sb.append("BOARD:\n").append(boardContext != null ? boardContext : "(none)").append("\n\n");
        sb.append("ORDERS ALREADY COMMITTED THIS TURN:\n");
        if (committedOrders == null || committedOrders.isEmpty()) {
            sb.append("(none)\n");
        } else {
            for (GoblinActionBid b : committedOrders) {
                sb.append("- goblin ").append(b.getGoblinId()).append(": ").append(b.getAction()).append('\n');
            }
        }
        // Each block gives the goblin id, which the model must echo in "goblin", and numbers the
        // actions from 1, leaving 0 for holding as pickAction expects.
        for (GoblinCandidateContext c : eligible) {
            GoblinMind.JevConfig jev = c.getMind().getJevConfig();
            sb.append("\nGOBLIN ").append(c.getGoblinId())
                    .append(" (mind: ").append(c.getMind().getId())
                    .append(", command cost: ").append(c.getCommandCost()).append(")\n");
            sb.append("Role: ").append(jev.getRoleDirective()).append('\n');
            if (!jev.getActionCriteria().isEmpty()) {
                sb.append("Action criteria:\n");
                for (Map.Entry<String, String> e : jev.getActionCriteria().entrySet()) {
                    sb.append("- ").append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            if (!jev.getUrgencyRubric().isEmpty()) {
                sb.append("Urgency rubric:\n");
                for (String r : jev.getUrgencyRubric()) {
                    sb.append("- ").append(r).append('\n');
                }
            }
            sb.append("Actions:\n");
            List<String> actions = c.getCandidateActions();
            for (int i = 0; i < actions.size(); i++) {
                // With actions ["MOVE north", "ATTACK 7"] this writes "1. MOVE north" and "2.
                // ATTACK 7", so an answer of 2 maps back to index 1.
                sb.append(i + 1).append(". ").append(actions.get(i)).append('\n');
            }
        }
        return sb.toString();
    }

    /** Sends the chat request; returns the reply text, or null on failure. */
    private String ask(String userPrompt) {
        JsonObject request = new JsonObject();
        request.addProperty("model", model);
        request.addProperty("temperature", 0.2);
        JsonArray messages = new JsonArray();
        messages.add(message("system", SYSTEM_PROMPT));
        messages.add(message("user", userPrompt));
        request.add("messages", messages);

        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(request.toString(), StandardCharsets.UTF_8));

        // The call is counted and the timer started before sending, and the time is added in
        // finally, so failed and timed-out calls count too.
        long start = System.currentTimeMillis();
        callCount.incrementAndGet();
        try {
            HttpResponse<String> response = http.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status other than 200, including other 2xx codes, counts as failure.
            if (response.statusCode() != 200) {
                logger.warn("Jev: model at {} answered HTTP {}: {}", url, response.statusCode(), response.body());
                return null;
            }
            JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
            // Usage is optional; without it the token counters stay unchanged.
            JsonObject usage = reply.getAsJsonObject("usage");
            if (usage != null) {
                inputTokens.addAndGet(intOf(usage, "prompt_tokens"));
                outputTokens.addAndGet(intOf(usage, "completion_tokens"));
            }
            // Only the first choice is read; a reply without choices, message or content throws
            // and is caught by the general handler below.
            return reply.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            logger.warn("Jev: interrupted while waiting for the model at {}", url);
            return null;
        } catch (Exception e) {
            logger.warn("Jev: no usable reply from the model at {}: {}", url, e.toString());
            return null;
        } finally {
            durationMs.addAndGet(System.currentTimeMillis() - start);
        }
    }

    /** One bid from the model's answer, or null when it names no eligible goblin or no listed action. */
    private static GoblinActionBid toBid(JsonElement e, List<GoblinCandidateContext> eligible) {
        if (!e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        try {
            // A missing "goblin", "urgency" or "action" key gives null from get and a
            // NullPointerException, which the catch below logs as a malformed bid.
            int goblinId = o.get("goblin").getAsInt();
            double urgency = o.get("urgency").getAsDouble();
            JsonElement act = o.get("action");
            for (GoblinCandidateContext c : eligible) {
                if (c.getGoblinId() != goblinId) {
                    continue;
                }
                // getAsString accepts a JSON number as well as a string, so 2 and "2" choose the
                // same action.
                String action = pickAction(c.getCandidateActions(), act.getAsString().trim());
                // NaN and infinity are rejected, while a negative urgency is accepted and raised
                // to 0 below.
                if (action == null || !Double.isFinite(urgency)) {
                    logger.warn("Jev: goblin {} answered an unknown action or urgency: {}", goblinId, o);
                    return null;
                }
                // Destination and path are looked up by the exact listed action text, which is why
                // pickAction returns the listed string rather than the model's wording.
                return new GoblinActionBid(goblinId, c.getWisdom(), c.getCommandCost(), action, Math.max(0.0, urgency),
                        c.getDestinations().get(action), c.getPaths().get(action), c.getMind().getId());
            }
        } catch (RuntimeException ex) {
            logger.warn("Jev: malformed bid {}: {}", o, ex.getMessage());
        }
        return null;
    }

    /** The action chosen by number (0 holds) or by its text, with or without its "(...)" note. */
    private static String pickAction(List<String> actions, String chosen) {
        try {
            // Numbers are truncated toward zero, so "2.7" picks action 2 and "0.5" holds; text
            // that is not a number goes to the text match.
            int n = (int) Double.parseDouble(chosen);
            if (n == 0) {
                return "HOLD";
            }
            // Out-of-range numbers, such as 4 with three actions or any negative, give null and so
            // no bid.
            return n >= 1 && n <= actions.size() ? actions.get(n - 1) : null;
        } catch (NumberFormatException notNumber) {
            for (String a : actions) {
                // Matching ignores case and the note on both sides, so "attack 7" matches "ATTACK
                // 7 (adjacent)"; the first match in list order wins.
                if (a.equalsIgnoreCase(chosen) || stripNote(a).equalsIgnoreCase(stripNote(chosen))) {
                    return a;
                }
            }
            // HOLD given by name is accepted even though it is not a listed action.
            return "HOLD".equalsIgnoreCase(chosen) ? "HOLD" : null;
        }
    }

    private static String stripNote(String action) {
        // Cuts at the first "(", so "MOVE (a) (b)" becomes "MOVE"; text without "(" is only
        // trimmed.
        int p = action.indexOf('(');
        return (p >= 0 ? action.substring(0, p) : action).trim();
    }

    private static JsonObject message(String role, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("role", role);
        m.addProperty("content", content);
        return m;
    }

    private static int intOf(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // A missing or non-primitive count adds 0 to the totals.
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : 0;
    }

    public int getAndResetCallCount() {
        return callCount.getAndSet(0);
    }

    public int getAndResetInputTokens() {
        return inputTokens.getAndSet(0);
    }

    public int getAndResetOutputTokens() {
        return outputTokens.getAndSet(0);
    }

    /**
     * Sums the time spent in each call since the last reset, so calls that overlap can add up to
     * more than the time that actually passed.
     */
    public long getAndResetDurationMs() {
        return durationMs.getAndSet(0);
    }
}
