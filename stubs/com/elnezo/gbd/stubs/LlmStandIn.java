// Stands in for the external language model behind JevMindEvaluator (an OpenAI-style
// chat-completions endpoint, gbd.jev.url): a local HTTP server that answers each
// request with bids read off the request's own goblin and action lists.
package com.elnezo.gbd.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code java com.elnezo.gbd.stubs.LlmStandIn [port]} (default 8765), then run the
 * robot with {@code -Dgbd.jev.url=http://localhost:<port>/v1/chat/completions}.
 * For every "GOBLIN &lt;id&gt;" section of the prompt it bids the first listed action that
 * does not lose the goblin, with an urgency from the kind of action.
 */
public final class LlmStandIn {
    private static final Pattern GOBLIN = Pattern.compile("^GOBLIN (\\d+)\\b");
    private static final Pattern ACTION = Pattern.compile("^(\\d+)\\. (.*)$");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Every path and every HTTP method reaches handle, unlike the real chat-completions
        // endpoint, which answers only POST requests on its own route.
        server.createContext("/", LlmStandIn::handle);
        server.start();
        System.out.println("LlmStandIn answering chat completions on http://localhost:" + port + "/v1/chat/completions");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            StringBuilder prompt = new StringBuilder();
            String lastUser = "";
            for (JsonElement m : request.getAsJsonArray("messages")) {
                String content = m.getAsJsonObject().get("content").getAsString();
                prompt.append(content);
                if ("user".equals(m.getAsJsonObject().get("role").getAsString())) {
                    lastUser = content;
                }
            }
            // Only the last user message decides the bids, and system and earlier messages count
            // only toward prompt_tokens, whereas a real model reads the whole conversation.
            String answer = bids(lastUser);
            // Token counts are a quarter of the character count plus one, not a tokenizer's count:
            // a 400-character prompt reports 101 prompt tokens.
            body = reply(request.has("model") ? request.get("model").getAsString() : "stand-in", answer,
                    prompt.length() / 4 + 1, answer.length() / 4 + 1);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":{\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The bids JSON: per goblin section, the first action that does not lose the goblin. */
    private static String bids(String prompt) {
        JsonArray bids = new JsonArray();
        JsonObject current = null;
        int goblins = prompt.indexOf("ORDERS ALREADY COMMITTED"); // the board text comes before
        for (String line : prompt.substring(Math.max(0, goblins)).split("\n")) {
            Matcher g = GOBLIN.matcher(line);
            if (g.find()) {
                current = new JsonObject();
                current.addProperty("goblin", Integer.parseInt(g.group(1)));
                current.addProperty("action", 0);
                current.addProperty("urgency", 0.0);
                bids.add(current);
                continue;
            }
            Matcher a = ACTION.matcher(line);
            if (current != null && current.get("action").getAsInt() == 0 && a.find() && !a.group(2).contains("YOU LOSE")) {
                current.addProperty("action", Integer.parseInt(a.group(1)));
                current.addProperty("urgency", urgency(a.group(2)));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("bids", bids);
        return answer.toString();
    }

    private static double urgency(String action) {
        if (action.startsWith("HOLD")) {
            return 0.0;
        }
        if (action.startsWith("SWITCH") || action.startsWith("TAKE_HEAD") || action.contains("YOU WIN")
                || action.contains("touchdown") || action.contains("goat head")) {
            return 8.0;
        }
        return action.startsWith("MOVE") ? 4.0 : 2.0;
    }

    private static String reply(String model, String content, int promptTokens, int completionTokens) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject usage = new JsonObject();
        usage.addProperty("prompt_tokens", promptTokens);
        usage.addProperty("completion_tokens", completionTokens);
        usage.addProperty("total_tokens", promptTokens + completionTokens);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", "standin-" + System.nanoTime());
        reply.addProperty("object", "chat.completion");
        reply.addProperty("created", System.currentTimeMillis() / 1000);
        reply.addProperty("model", model);
        reply.add("choices", choices);
        reply.add("usage", usage);
        return reply.toString();
    }
}
