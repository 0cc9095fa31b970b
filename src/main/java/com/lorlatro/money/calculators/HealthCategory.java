/*
 * Describes one numbered rating category for comparing health plans and renders two HTML
 * radio-button groups for it: one sets how much the category matters, and one rates a plan in it.
 * The input names are built from the category number, so two categories with the same number on
 * one form would share a radio group.
 */
package com.lorlatro.money.calculators;

public class HealthCategory {
	int number;
	String name;
	String description;
	int weight;

	public HealthCategory(
			int number,
			String name,
			String description) {
		setNumber(number);
		setName(name);
		setDescription(description);
	}   // constructor

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public int getNumber() {
		return number;
	}

	public int getWeight() {
		return weight;
	}

	//Build the code to display three radio buttons
	public String scoreRadio(String plan, int score) {
		StringBuffer scoreForm=new StringBuffer();

		// The name is the plan followed by the number, so plan A and category 3 give A3, which
		// keeps each plan's group separate; a score of 1 to 3 checks that button, and any other
		// score leaves all three unchecked.
		scoreForm.append("<input type=\"radio\" name=" + plan + number + " value=1");
		if (score == 1) {
			scoreForm.append(" CHECKED ");}
		scoreForm.append(">minimum<BR>");

		scoreForm.append("<input type=\"radio\" name=" + plan + number + " value=2");
		if (score == 2) scoreForm.append(" CHECKED ");
		scoreForm.append(">medium<BR>");

		scoreForm.append("<input type=\"radio\" name=" + plan + number + " value=3");
		if (score == 3)
			scoreForm.append(" CHECKED ");
		scoreForm.append(">maximum<BR>");

		return scoreForm.toString();
	}

	public void setDescription(String val) {
		this.description = val;
	}

	public void setName(String val) {
		this.name = val;
	}
	public void setNumber(int val) {
		this.number = val;
	}

	public void setWeight(int val) {
		this.weight = val;
	}

	public String weightRadio() {
		StringBuffer weightForm=new StringBuffer();
		// These groups are named by the number alone; weight 2, 1 or 0 checks Important, Somewhat
		// or Not important, and because an unset weight is 0, Not important starts checked.
		weightForm.append("<INPUT TYPE=RADIO NAME=" + number);
		if (weight == 2) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=2>Important<BR>\n");
		weightForm.append("<INPUT TYPE=RADIO NAME=" + number);
		if (weight == 1) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=1>Somewhat<BR>\n");
		weightForm.append("<INPUT TYPE=RADIO NAME=" + number);
		if (weight == 0) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=0>Not important\n");
		return weightForm.toString();
	}
}  // class HealthCategory
