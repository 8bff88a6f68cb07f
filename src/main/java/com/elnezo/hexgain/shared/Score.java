/*
 * An immutable, serializable value that pairs an integer score with a text description. Equality
 * compares both fields, and Guava's Objects.equal treats two null descriptions as equal. hashCode
 * hashes the same pair, so equal scores hash alike.
 */
package com.elnezo.hexgain.shared;

import com.google.common.base.Objects;

import java.io.Serializable;

public class Score implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int score;
	private final String description;

	public Score(int score, String description) {
		this.score = score;
		this.description = description;
	}

	public int getScore() {
		return score;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Score that = (Score) o;
		return score == that.score && Objects.equal(description, that.description);
	}

	@Override
	public int hashCode() {
		// Boxes score and hashes it together with description as an array hash, which keeps it
		// consistent with equals.
		return Objects.hashCode(score, description);
	}

	@Override
	public String toString() {
		return "Score{" +
				"score=" + score +
				", description='" + description + '\'' +
				'}';
	}
}
