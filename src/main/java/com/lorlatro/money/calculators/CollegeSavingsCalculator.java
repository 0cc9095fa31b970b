package com.lorlatro.money.calculators;

import java.text.NumberFormat;

/**
 * Works out the annual saving, growing with inflation each year, that covers college costs by
 * graduation. calculate() fills year[] with one entry per calendar year from now until the last
 * college year.
 */
public class CollegeSavingsCalculator extends Calculator {
	int curYear;
	int numCY; // number of college years 
	int curAge;
	int collegeAge;
	double curAnnCost;  // current year's annual cost
	double costIncr;    // annual cost increase rate
	double intRate;     // interest rate
	double infl;        // inflation
	double initDeposit; // initial deposit
	int yearsBeforeStart;
	int yearsBeforeGrad;
	double totalCost;
	double initAnnSav; //initial annual savings
	double startAnnCost;
	boolean needToSave;
	
	YearInfo year[];

	class YearInfo {
		int calendNum; //calendar year number
		int age;
		double toSave;
		double expense;
		double saved;
		public String toFormattedString() {
			NumberFormat nf = NumberFormat.getCurrencyInstance();
			return calendNum + "\t" + age + "\t" + nf.format(toSave) + "\t" + nf.format(expense) + "\t" + nf.format(saved);
		}
	}
	
	/**
	 * 
	 * @param calYear current calendar year
	 * @param numberCollegeYears number of college years
	 * @param thisAge current age
	 * @param collAge college age
	 * @param annCost current year annual cost
	 * @param costIncr annual cost increase rate
	 * @param intr annual interest rate
	 * @param infl annual inflation rate
	 * @param initDep initial deposit
	 */
	public CollegeSavingsCalculator(int calYear, 
			int numberCollegeYears, 
			int thisAge, int collAge, 
			double annCost, double costIncr, 
			double intr, double infl, double initDep) {
		this.curYear = calYear;
		this.numCY = numberCollegeYears;
		this.curAge = thisAge;
		this.collegeAge = collAge;
		this.curAnnCost = annCost;
		this.costIncr = costIncr;
		this.intRate = intr;
		this.infl = infl;
		this.initDeposit = initDep;
		this.yearsBeforeStart = collAge - thisAge;
		this.yearsBeforeGrad = this.yearsBeforeStart + this.numCY;
	}

	public String[] annualDataToStrings() {
		// year stays null until calculate() has run.
		if (year == null) return null;
		String s[] = new String[year.length];
		for (int i=0; i<year.length; i++) {
			s[i] = year[i].toFormattedString();
		}
		return s;
	}

	 public void calculate() throws CalculatorException {
		if (curYear<0 || numCY<0 || 
			curAge<0 || collegeAge<0 || curAnnCost<0 || 
			intRate<0 || initDeposit<0)
			throw new CalculatorException("You have entered an invalid number. Please make sure that all your entries are equal or greater than zero.");
		//recalculate these:
		//
		yearsBeforeStart = collegeAge - curAge;// # of years before start of college
		// For a child already past college age, the college years that have gone by are dropped.
		// For example, collegeAge 18, curAge 20 and numCY 4 leave 2 college years, starting now at
		// index 0.
		if (yearsBeforeStart < 0) { // child supposed to be in college or after
			numCY += yearsBeforeStart;
			if (numCY < 0) numCY = 0; //college years can't be negative
			yearsBeforeStart = 0;
		}
		yearsBeforeGrad= yearsBeforeStart + numCY ;
		if (yearsBeforeGrad==0)
			throw new CalculatorException("According to the data you entered, your child is at or past the age when she/he is supposed to graduate.");
			
		double futureYearCost = 0.0;
		double totalLostInt =   0.0; //total interest lost by not saving sooner
		// nYears is the number of compounding periods between year[0] and the last year before
		// graduation.
		int nYears = yearsBeforeGrad - 1;
		
		// Initialize array of year info
		year = new YearInfo[yearsBeforeGrad];
		for (int i=0; i<yearsBeforeGrad; i++) {
			year[i] = new YearInfo();
			year[i].calendNum = curYear + i;
			year[i].age = curAge + i;
		}
		
		//future cost of each college year
		for (int y=0; y<numCY; y++) {
			futureYearCost =  
				curAnnCost * Math.pow( (1.0 + costIncr), yearsBeforeStart + y  );
				// Adding this term to the cost gives the cost grown to the final college year.
				// With numCY 4, the first year's cost compounds 3 times and the last year's cost
				// not at all.
				totalLostInt += futureYearCost * 
									(Math.pow( ( 1.0 + intRate), numCY -y -1  ) - 1.0);
				totalCost += futureYearCost;
				year[yearsBeforeStart + y].expense = futureYearCost;
		}
		
		//----------------------------------------------------
		double initDepositReturn = 
			initDeposit * Math.pow((1.0 + intRate), nYears);
		// Every amount here is valued at the final year, so the cost and the grown initial deposit
		// can be compared directly.
		double adjTotalCost = totalCost + totalLostInt - initDepositReturn;
		//----------------------------------------------------
		
		if (adjTotalCost <= 0.0) {//don't need to save anything, resources adequate
			adjTotalCost = 0.0;
			initAnnSav = 0.0;
			needToSave = false;
		} else {  //we need to calculate initial deposit for this
			// present value of the annuity factor
			double factor = 0.0;
			// This sums a saving stream that grows by infl each year, with each deposit compounded
			// to the final year. For nYears 1, infl 0 and intRate 0.05, factor = 1.05 + 1 = 2.05.
			for (int y=0; y<=nYears;  y++) { //nYears = years before graduation - 1
				//Math.pow( (1.0 + infl), y ) -- percentage growth on the annual savings
				//Math.pow( (1.0 + intRate), (nYears - y) ) -- percentage growth due to interest
				//you take resulting factors and add them together
				factor += Math.pow( (1.0 + infl), y )  * Math.pow( (1.0 + intRate), (nYears - y) );
			}

			initAnnSav = adjTotalCost / factor;
			needToSave = true;
		}
		

		
		//----------------------------------------
		// All the above refers to year[0] info
		//----------------------------------------		
		year[0].toSave = initAnnSav; 
		// Year 0 holds the initial deposit and the first saving. It also pays an expense if
		// college is already under way.
		year[0].saved = initAnnSav  + initDeposit -  year[0].expense;
		double toSave = year[0].toSave;
		double saved = year[0].saved;
		// Each year, interest is applied to the previous balance before this year's saving is
		// added and its expense is taken out.
		for (int i=1; i<yearsBeforeGrad; i++) {
			//increase toSave by inflation
			toSave = toSave * (1.0 + infl);
			//increase saved by interest and add this year's saving and subtract expense
			saved = saved * (1.0 + intRate) + toSave - year[i].expense;
			//record this year into array
			year[i].toSave = toSave;
			year[i].saved = saved;
		}		
	}

public String getAnnualCostsAsString() {
	if (year == null) return null;
	String s = "";
	int yearNum = 0;
	NumberFormat nf = NumberFormat.getInstance();
	// Only college years are listed, numbered from 1. The (long) cast drops the cents.
	for (int i=this.yearsBeforeStart; i<year.length; i++) {
		s = s + " $" + nf.format((long)year[i].expense) + " in year " + (++yearNum) + ";";
	}
	return s;
}

	public int getCollegeYears() {
		return numCY;
	}

	public float getInitAnnSavings() {
		return (float)initAnnSav;
	}

	public boolean getNeedToSave() {
		return needToSave;
	}

	public String getTotalCostAsString() {
		return "$" + NumberFormat.getInstance().format((long)totalCost);
	}
}
