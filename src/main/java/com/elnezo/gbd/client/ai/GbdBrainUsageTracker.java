package com.elnezo.gbd.client.ai;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-player brain usage.
 *
 * <p>Holds per-turn breakdown plus totals: number of brain calls, input/output
 * tokens, cost in USD (computed from the configured per-million-token prices),
 * and cumulative duration.
 *
 * <ul>
 *   <li>{@link #toJsonObject()} — serialize to JSON.</li>
 *   <li>{@link #saveToFile(java.io.File)} — dump to JSON on disk. Writes go to a
 *       sibling temp file that is then renamed into place.</li>
 * </ul>
 */
public final class GbdBrainUsageTracker {

	private static final Logger logger = LoggerFactory.getLogger(GbdBrainUsageTracker.class);

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Default pricing (USD per million tokens) used by the convenience
	 * constructor when no pricing is supplied.
	 */
	public static final double JEV_INPUT_PRICE_PER_M  = 0.042;
	/**
	 * Output is priced at zero, so under the default pricing only input tokens add cost.
	 */
	public static final double JEV_OUTPUT_PRICE_PER_M = 0.000;

	private final String player;
	private final String brain;
	private final String model;
	private final double inputPricePerM;
	private final double outputPricePerM;

	private int    totalCalls        = 0;
	private int    totalInputTokens  = 0;
	private int    totalOutputTokens = 0;
	private double totalCostUsd      = 0.0;
	private long   totalDurationMs   = 0;

	/**
	 * One entry per recordTurn call, in call order. Calling twice with the same turn number gives
	 * two entries.
	 */
	private final List<TurnUsageRecord> turnHistory = new ArrayList<>();

	/**
	 * Immutable record of one recordTurn call. costUsd is stored unrounded.
	 */
	public static final class TurnUsageRecord {
		public final int  turn;
		public final int  calls;
		public final int  inputTokens;
		public final int  outputTokens;
		public final double costUsd;
		public final long durationMs;

		public TurnUsageRecord(int turn, int calls, int inputTokens, int outputTokens,
		                       double costUsd, long durationMs) {
			this.turn         = turn;
			this.calls        = calls;
			this.inputTokens  = inputTokens;
			this.outputTokens = outputTokens;
			this.costUsd      = costUsd;
			this.durationMs   = durationMs;
		}
	}

	/** Convenience constructor — pricing defaults to the JEV rates. */
	public GbdBrainUsageTracker(String player, String brain, String model) {
		this(player, brain, model, JEV_INPUT_PRICE_PER_M, JEV_OUTPUT_PRICE_PER_M);
	}

	/** Constructor with explicit pricing in USD per million tokens. */
	public GbdBrainUsageTracker(String player, String brain, String model,
	                            double inputPricePerM, double outputPricePerM) {
		this.player          = player;
		this.brain           = brain;
		this.model           = model;
		this.inputPricePerM  = inputPricePerM;
		this.outputPricePerM = outputPricePerM;
	}

	/**
	 * Synchronized with saveToFile, so a save never sees the totals and history half updated.
	 */
	public synchronized void recordTurn(int turn, int calls, int inputTokens,
	                                    int outputTokens, long durationMs) {
		// Prices are per million tokens, so each is divided down to a per-token rate. Example:
		// 10,000 input tokens at 0.042 cost 0.00042 USD. The int count is widened to double here,
		// so the product cannot overflow.
		double cost = (inputTokens  * (inputPricePerM  / 1_000_000.0))
		            + (outputTokens * (outputPricePerM / 1_000_000.0));

		totalCalls        += calls;
		totalInputTokens  += inputTokens;
		totalOutputTokens += outputTokens;
		totalCostUsd      += cost;
		totalDurationMs   += durationMs;

		turnHistory.add(new TurnUsageRecord(turn, calls, inputTokens, outputTokens, cost, durationMs));
	}

	// ─── JSON serialisation ──────────────────────────────────────────────────────

	/** Serialize to a JsonObject — used by saveToFile. */
	public JsonObject toJsonObject() {
		JsonObject root = new JsonObject();
		root.addProperty("player",              player);
		root.addProperty("brain",               brain);
		root.addProperty("model",               model);
		root.addProperty("total_calls",         totalCalls);
		root.addProperty("total_input_tokens",  totalInputTokens);
		root.addProperty("total_output_tokens", totalOutputTokens);
		// Rounds to six decimal places for output only. The stored totals keep full precision.
		root.addProperty("total_cost_usd",      Math.round(totalCostUsd * 1_000_000.0) / 1_000_000.0);
		root.addProperty("total_duration_ms",   totalDurationMs);

		JsonArray arr = new JsonArray();
		for (TurnUsageRecord r : turnHistory) {
			JsonObject tObj = new JsonObject();
			tObj.addProperty("turn",          r.turn);
			tObj.addProperty("calls",         r.calls);
			tObj.addProperty("input_tokens",  r.inputTokens);
			tObj.addProperty("output_tokens", r.outputTokens);
			tObj.addProperty("cost_usd",      Math.round(r.costUsd * 1_000_000.0) / 1_000_000.0);
			tObj.addProperty("duration_ms",   r.durationMs);
			arr.add(tObj);
		}
		root.add("turn_history", arr);
		return root;
	}

	/** Write to a JSON file on disk. Writes to a sibling temp file
	 *  then renames it into place. */
	public synchronized void saveToFile(File file) {
		// A null file is ignored and nothing is written.
		if (file == null) return;
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();

		// The temp file sits next to the target, so the rename stays within one directory.
		File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(tmpFile), UTF8);
			GSON.toJson(toJsonObject(), writer);
			writer.flush();
			writer.close();
			// Cleared after a successful close so the finally block does not close it twice. Any
			// earlier failure leaves it set for finally to close.
			writer = null;
			// Replace.
			if (file.exists()) file.delete();
			tmpFile.renameTo(file);
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller is not told the write failed.
			logger.warn("Failed to write brain usage to {}: {}", file.getAbsolutePath(), e.getMessage());
		} finally {
			if (writer != null) {
				try { writer.close(); } catch (Exception ignored) { }
			}
		}
	}

	// ─── Getters ─────────────────────────────────────────────────────────────────

	public String getPlayer()         { return player; }
	public String getBrain()          { return brain; }
	public String getModel()          { return model; }
	public int    getTotalCalls()        { return totalCalls; }
	public int    getTotalInputTokens()  { return totalInputTokens; }
	public int    getTotalOutputTokens() { return totalOutputTokens; }
	public double getTotalCostUsd()   { return totalCostUsd; }
	public long   getTotalDurationMs() { return totalDurationMs; }
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<TurnUsageRecord> getTurnHistory() { return turnHistory; }
}
