package com.lorlatro.money.calculators;

import java.text.NumberFormat;

public class BudgetItem {

	String categ, descr;
	int level;
	boolean atFinalLevel;
	String parentCateg;
	float amount;
	float percOfInc;
	float avrgAmount, avrgPercOfInc;
	float percDiff;       // diff between average and this one
	boolean valid;

	/** Constructor
	 *
	 *	@param categ category ID
	 */
	public BudgetItem(String categ, String descr, int level, boolean atFinalLevel, String parentCateg) {
		this.categ = categ;
		this.descr = descr;
		this.level = level;
		this.atFinalLevel = atFinalLevel;
		this.parentCateg = parentCateg;
	}

	/** Calculate percentage of income.
	 *
	 *	@param income Income for the budget period.
	 */
	public void calculate(float income) {
		// Float division does not throw, so zero income gives Infinity or NaN. Example: amount 500
		// with income 2000 gives 25.
		percOfInc     = amount * 100 / income;
		avrgPercOfInc = avrgAmount * 100 / income;
		// A positive value means spending is above the scaled average for this category.
		percDiff = percOfInc - avrgPercOfInc;
	}

	/**
	 * Get amount expenditure
	 *
	 * @return amount
	 */
	public float getAmount () {
		return amount;
	}

	/**
	 * Get category ID
	 *
	 * @return category ID
	 */
	public String getCategory () {
		return categ;
	}

	/**
	 * Get description
	 *
	 * @return description
	 */
	public String getDescription () {
		return descr;
	}

	/**
	 * Get level in budget
	 *
	 * @return level
	 */
	public int getLevel () {
		return level;
	}

	/**
	 * Is this item at the final level?
	 *
	 * @return true if this item is at the final level
	 */
	public boolean isAtFinalLevel () {
		return atFinalLevel;
	}

	/**
	 * Set amount expenditure
	 * @param amount
	 */
	public void setAmount (float amount) {
		this.amount = amount;
	}

	/** Function to format object for printing. */
	public String toFormatString() {
		// valid defaults to false, so every item is starred unless getData read a "Y" flag for it.
		String validity = (valid == false) ? "*" : "";
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		// The long casts truncate amounts to whole units. Percentages round to one decimal, e.g.
		// 12.345 becomes 123 and then 12.3.
		return descr + validity + "|" + nf.format((long) avrgAmount) + "|" +
			Math.round(avrgPercOfInc * 10) / 10f + "|" + categ + "|" +
			nf.format((long) amount) + "|" + Math.round(percOfInc * 10) / 10f + "|"
			+ Math.round(percDiff * 10) / 10f;
	}

	/** Function to format object for printing. */
	public String toString() {
		return categ + "\t" + descr + "\t" + avrgAmount + "\t" +
			avrgPercOfInc  + "\t" + amount + "\t" + percOfInc
			+ "\t" + percDiff;
	}

	/**
	 * Returns this budget item as a row in a table
	 */
	public String toTableRow (int budgettype) {
		final String open = "<tr><td>", inter = "</td><td>", close = "</td></tr>";
		String inputtype;
		String extraText;
		String validity = "";
		String input;
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		if (valid == false) validity = "*";

		// complete budget (1): editable at final level; summary budget (0): editable at level 1
		if ((budgettype == 1 && atFinalLevel) ||
		    (budgettype == 0 && level==1)) {
			inputtype = "\"text\"";
			extraText = "";
		} else {
			// The hidden field still submits the amount under the category ID, and the amount is
			// also shown as plain text.
			inputtype = "\"hidden\"";
			extraText = nf.format((long) amount);
		}
		// The field name is the category ID, so submitted values come back keyed by categ.
		input =
			"<INPUT type=" + inputtype +
			" NAME=\"" + categ + "\"" +
			" VALUE=\"" + nf.format((long) amount) + "\">" +
			extraText;
		return open + descr + validity +
			inter +
			nf.format((long) avrgAmount) +
			inter +
			nf.format(avrgPercOfInc) +
			inter +
			input +
			inter +
			nf.format(percOfInc) +
			inter +
			nf.format(percDiff) +
			close;
	}
}
