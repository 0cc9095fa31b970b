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

		scoreForm.append(new StringBuffer(
		"<input type=\"radio\" name=").append(plan).append(number)
		.append(" value=1").toString()
		);
		if (score == 1) {
			scoreForm.append(" CHECKED ");}
		scoreForm.append(">minimum<BR>");

		scoreForm.append(new StringBuffer(
		"<input type=\"radio\" name=").append(plan).append(number)
			.append(" value=2").toString()
		);
		if (score == 2) scoreForm.append(" CHECKED ");
		scoreForm.append(">medium<BR>");

		scoreForm.append(new StringBuffer(
		"<input type=\"radio\" name=").append(plan).append(number)
			.append(" value=3").toString()
		);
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
		weightForm.append(new StringBuffer("<INPUT TYPE=RADIO NAME=").append(number).toString());
		if (weight == 2) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=2>Important<BR>\n");
		weightForm.append(new StringBuffer("<INPUT TYPE=RADIO NAME=").append(number).toString());
		if (weight == 1) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=1>Somewhat<BR>\n");
		weightForm.append(new StringBuffer("<INPUT TYPE=RADIO NAME=").append(number).toString());
		if (weight == 0) weightForm.append(" CHECKED ");
		weightForm.append(" VALUE=0>Not important\n");
		return weightForm.toString();
	}
}  // class HealthCategory
