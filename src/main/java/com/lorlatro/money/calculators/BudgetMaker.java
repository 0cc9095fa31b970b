package com.lorlatro.money.calculators;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class BudgetMaker {
	// data initialized from parameters
	private int age, persons, earners, ownrent;
	private float budgIncome, annIncome, avrgAnnIncome;
	private int budgType;
	private int budgPeriodsPerYear;
	private String periodicity;

	// data
	private BudgetItem[] budget;

	// constants
	/** Number of levels in budget table */
	public static final int LEVELS = 5;
	/** Number of columns in data table */
	public static final int COLUMNS = 7;
	/** Total number of categories considered in calculations */
	public static final int CATEGS = 71;
	/** Total number of top-level categories */
	public static final int MAIN_CATEGS = 16;

	/**
	 * Create a new BM (Budget Maker) object.
	 *
	 * @param age Age in years.
	 * @param persons Number of persons in family.
	 * @param earners Number of income earners in family.
	 * @param ownrent 1 for owners, 0 for renters
	 * @param annIncome Annual income
	 * @param budgType If 0, summary, else complete.
	 * @param budgPeriodsPerYear 1=yearly, 12=monthly, 52=weekly.
	 * @param initfile Name of the file from which the budget should be
	 *                 initialited.
	 * @param datafile Name of file with data to base calculations on.
	 */
	public BudgetMaker
		(int age, int persons, int earners, int ownrent, float annIncome,
		 int budgType, int budgPeriodsPerYear,
		 String initfile, String datafile) throws Exception {

		this.age = age;
		this.persons = persons;
		this.earners = earners;
		this.ownrent = ownrent;
		this.annIncome = annIncome;
		this.budgType = budgType;
		this.budgPeriodsPerYear = budgPeriodsPerYear;
		// Per-period income, e.g. 60000 / 12 = 5000. This is float division, so a period count of
		// 0 yields Infinity.
		budgIncome = annIncome / budgPeriodsPerYear; // budget values are for a year
		// Any other period count leaves periodicity null, and string concatenation prints it as
		// "null".
		switch (budgPeriodsPerYear) {
			case 1: periodicity = "annual"; break;
			case 12: periodicity = "monthly"; break;
			case 52: periodicity = "weekly"; break;
		}

		// initBudget must run before getData, because getData writes into the items that
		// initBudget creates.
		budget = new BudgetItem[CATEGS];
		initBudget(initfile);
		getData(datafile);
	}

	/**
	 * Convert budget array to string array
	 *
	 * @return budget array as strings
	 */
	public String[] budgetToStrings () {
		String[] strs;

		strs = new String[budget.length];

		for (int i=0; i < strs.length; i++) {
			// Entries skipped for summary budgets stay null in the returned array.
			if (budgType == 0 && budget[i].level>1)
				continue;
			strs[i] = budget[i].toString();
		}

		return strs;
	}

	/**
	 * Calculate results for current budget
	 */
	public void calculate() {
		// calculate total budget, recalculate all subcategories' percentages
		if (budgType != 0) {
			// Totals roll up from level 4 to level 1, deepest first, so each parent already holds
			// its children's sums before it is added to its own parent. Amounts accumulate with
			// +=, so each further call adds the children again.
			for (int i=4; i>0; i--) {
				for (int j=0; j<budget.length; j++) {
					if (budget[j].level == i) {
						for (int k=0; k<budget.length; k++) {
							if (budget[k].level == i - 1 &&
							    budget[k].categ.equals(budget[j].parentCateg)) {
								budget[k].amount += budget[j].amount;
							}
						}
					}
				}
			}
		} else
			for (int i=0; i<budget.length; i++)
				if (budget[i].level == 1)
					budget[0].amount += budget[i].amount;

		// Summary budgets only compute percentages for levels 0 and 1, since deeper amounts were
		// never rolled up.
		for (int i=0; i<budget.length; i++) {
			if (budgType != 0 || budget[i].level<=1)
				budget[i].calculate(budgIncome);
		}
	}

	/**
	 * Get the budget (CATEGS element array, description, average amount, average expenditure)
	 *
	 * @return budget
	 */
	public BudgetItem[] getBudget () {
		return budget;
	}

	/** Read data. */
	public void getData(String filename) throws Exception {
 		FileInputStream filein = null;
		try {
			filein = new FileInputStream(filename);
		} catch (IOException e) {
			throw new Exception("Cannot open file " + filename);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(filein));
		String line;
		StringTokenizer strtok = null;
		// Picks the income bracket column from 0 to 6, one step down per threshold crossed.
		// Example: an income of 50000 is at or below 100000, 75000 and 60000 but above 45000, so
		// the column is 3. The value token is then at index column+1.
		int column = COLUMNS - 1;

		if(annIncome <= 100000)
			column--;
		if(annIncome <= 75000)
			column--;
		if(annIncome <= 60000)
			column--;
		if(annIncome <= 45000)
			column--;
		if(annIncome <= 30000)
			column--;
		if(annIncome <= 15000)
			column--;

		try {
			while ((line=in.readLine())!=null) {
				if(line.startsWith("Income")) {
					strtok = new StringTokenizer(line,"|");
					for(int i=0; i<=column; i++)
						strtok.nextToken();
					avrgAnnIncome = (new Float(strtok.nextToken())).floatValue();
					break;
				}
			}

			// Scales averages to this income and period. Example: income 50000, average 40000,
			// monthly gives 50000/40000/12 ≈ 0.104. If no Income line is found, avrgAnnIncome
			// stays 0 and the factor is Infinity.
			double adjFactor = ((annIncome / avrgAnnIncome) / budgPeriodsPerYear);

			// Stops on the header line itself, so budget[0] is parsed from it. Its descr is
			// replaced below.
			while ((line = in.readLine()) != null &&
			       !line.startsWith("Average annual expenditure"));

			for (int i=0; i < budget.length; i++) {
				strtok = new StringTokenizer(line, "|");
				budget[i].descr       = strtok.nextToken();

				for (int k=1;k<=column;k++)
				  strtok.nextToken();
				budget[i].avrgAmount = (float) (adjFactor * ((new Float(strtok.nextToken())).floatValue()));

				// Each bracket's validity flag sits seven tokens after its value, at index
				// column+8.
				for (int j=0;j<6;j++)
					strtok.nextToken();
				budget[i].valid = (strtok.nextToken().trim().equals("Y")) ? true : false;

				// A file shorter than CATEGS rows leaves the remaining items with zero averages
				// and valid false.
				if((line = in.readLine()) == null)
					break;
			}
			budget[0].descr = "Average " + periodicity + " expenditure";
			in.close();
			filein.close();
		} catch(NumberFormatException e) {
			// This must precede the general catch, since NumberFormatException is a subclass of
			// Exception.
			throw new Exception("Corrupt data in " + filename);
		} catch (Exception e) {
			throw new Exception("Problem reading file " + filename);
		}
	}

	/** Read budget information from file. */
	void initBudget(String filename) throws Exception {
 		FileInputStream filein = null;
		try {
			filein = new FileInputStream(filename);
		} catch (IOException e) {
			throw new Exception("Cannot open file " + filename);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(filein));
		String line = null;
		StringTokenizer strtok = null;
		String categ, descr, parentCateg;
		int level;
		boolean atFinalLevel;

		try {
			// Reads at most CATEGS lines. Fewer lines leave trailing entries null, and calculate
			// and getData dereference them.
			for (int i=0; i < budget.length && (line=in.readLine()) != null; i++) {
				strtok = new StringTokenizer(line, "|");
				categ = strtok.nextToken().trim();
				descr         = strtok.nextToken();
				level         = (new Integer(strtok.nextToken().trim())).intValue();
				atFinalLevel  = (strtok.nextToken().trim().equals("Y")) ? true : false;
				parentCateg   = strtok.nextToken().trim();
				budget[i] = new BudgetItem(categ, descr, level, atFinalLevel, parentCateg);
			}
			in.close();
			filein.close();
		} catch(NumberFormatException e) {
			throw new Exception("Corrupt data in " + filename);
		} catch (Exception e) {
			throw new Exception("Problem reading file " + filename);
		}
	}

	/** Format budget into table */
	public String toTable() {
		String table = "<TABLE BORDER=2 COLS=6 WIDTH=\"600\" BGCOLOR=\"#FFFF99\" >";

		// summary budgets show only top-level categories
		for (int i=0; i < budget.length; i++) {
			if (budgType == 0 && budget[i].level>1)
				continue;
			table += budget[i].toTableRow(budgType);
		}

		table += "</TABLE>";
		return table;
	}
}
