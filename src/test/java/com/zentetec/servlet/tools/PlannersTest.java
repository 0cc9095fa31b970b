/*
 * Follows the DebtPlanner, RetirementPlanner and CollegePlanner page by page. Each post carries
 * _state, the _args scraped from the previous page, and a submit field whose name picks the next
 * page. Pages are chained, so a failed args() match stops the rest of that test. The tests also
 * check that invalid input re-shows the form with the entered values, and that quotes in user text
 * come back escaped as &quot;.
 */
package com.zentetec.servlet.tools;

import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Follows each planner's pages as a user does, posting back the _args each page returns. */
public class PlannersTest {

    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    /**
     * The hidden _args value arrives HTML-escaped, so &amp; is turned back into & before it is
     * posted again; no other entity is undone.
     */
    static String args(String page) {
        Matcher m = Pattern.compile("name=\"_args\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /**
     * Two debts as name/value pairs; index 9 is the value of item1. The array is static and
     * mutable, so debtPlanner restores it in finally.
     */
    static final String[] DEBTS = {"item0", "Visa", "amtOwed0", "5000", "minMonPaym0", "100", "intRatePct0", "18",
                                   "item1", "Store", "amtOwed1", "2000", "minMonPaym1", "50", "intRatePct1", "24"};

    /**
     * Prefixes a first-step summary request with empty _args to the debt fields, then appends the
     * extra fields.
     */
    static String debts(String... more) throws Exception {
        String[] f = new String[DEBTS.length + more.length + 6];
        System.arraycopy(new String[] {"_state", "1", "_args", "", "_summarypage", "See my plan"}, 0, f, 0, 6);
        System.arraycopy(DEBTS, 0, f, 6, DEBTS.length);
        System.arraycopy(more, 0, f, 6 + DEBTS.length, more.length);
        return post("/servlet/DebtPlanner", f);
    }

    @Test
    public void debtPlanner() throws Exception {
        has(post("/servlet/DebtPlanner"), "name=\"item4\"", "name=\"longDebtList\"");
        has(post("/servlet/DebtPlanner", "_state", "1", "longDebtList", "1"), "name=\"item19\"");
        String page = debts("resultType", "calcTerm", "monthlyPaym", "400");
        // Paying 400 a month covers the 150 in minimums and leaves 250 extra. The extra goes to
        // Store, the 24% debt, so Store gets 50 + 250 = 300.
        has(page, "(21 months)", "$1,079.20", "<td>Store</td><td>24.00</td><td>2,000.00</td><td>300.00</td>",
            "highest interest rate is Store: pay $300.00");
        has(post("/servlet/DebtPlanner", "_state", "2", "_args", args(page), "_detailspage", "Month by month"),
            "YEAR 2", "Visa (18.00%)");
        // Asking to be clear in 1 year and 0 months yields a 12-month plan at $633.54.
        has(debts("resultType", "optimPaym", "yrsUntilTarget", "1", "monUntilTarget", "0"), "$633.54", "(12 months)");
        // 120 is below the 100 + 50 minimums, so the form comes back with the entered amounts
        // intact.
        has(debts("resultType", "calcTerm", "monthlyPaym", "120"),
            "is less  than the sum of your minimum monthly payments.", "name=\"amtOwed0\" value=\"5000\"");
        DEBTS[9] = "Store \"Gold\"";
        try {
            has(debts("resultType", "calcTerm", "monthlyPaym", "400"), "highest interest rate is Store &quot;Gold&quot;: pay");
            has(debts("resultType", "calcTerm", "monthlyPaym", "120"), "name=\"item1\" value=\"Store &quot;Gold&quot;\"");
        } finally {
            DEBTS[9] = "Store";
        }
    }

    @Test
    public void retirementPlanner() throws Exception {
        String s = "/servlet/RetirementPlanner";
        String page = post(s);
        page = post(s, "_state", "1", "_args", args(page), "AgeCurrent", "40", "AgeRetire", "65", "AgeOfDeath", "90",
                    "IncomeCurrent", "80000", "IncomeRaisePct", "3", "IncomeDesiredAtRetirPct", "70", "_retirincpage", "Next");
        // The second page's defaults include OtherSurviorPct set to 0.
        has(page, "name=\"OtherSurviorPct\" value=\"0\"");
        page = post(s, "_state", "2", "_args", args(page), "_tabs", "", "_investpage", "Next");
        String[] savings = {"_state", "3", "_args", args(page), "_tabs", "", "curBalance401k", "100000", "p401kPct", "20",
                            "p401kCompanyPct", "50", "curBalanceIRA", "20000", "annContribIRA", "3000",
                            "curBalanceOtherRetSav", "10000", "annContribOtherRetSav", "2000", "fedTaxRatePct", "25",
                            "stateTaxRatePct", "5", "_portfoliopage", "Next"};
        // Index 9 is the p401kPct value; 20% trips the yearly-limit warning and a hidden flag, and
        // 10% at 523 passes.
        has(post(s, savings), "over the yearly limit", "name=\"warned401kOverLimit\"");
        savings[9] = "10";
        page = post(s, savings);
        page = post(s, "_state", "4", "_args", args(page), "_tabs", "", "portfolio", "moderate|7|12", "_resultpage", "See");
        // Retirement is 65 − 40 = 25 years from the current calendar year. 70% of 80,000 gives the
        // 56,000 a year.
        int retirYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 25;
        has(page, "retire in " + retirYear, "live on $56,000 a year", "Chance of reaching your goal:",
            "<td>10%</td><td>1,935,612</td><td>3,475,151</td>", "<td>50%</td><td>1,040,039</td><td>1,358,692</td>");
        // The year-by-year table starts at the retirement year, at age 65.
        has(post(s, "_state", "5", "_args", args(page), "_tabs", "active", "_resultpage", "1", "_showdetails", "Year"),
            "<td>" + retirYear + "</td><td>65</td>", "<th>Spouse's salary ($)</th>");
        String optimized = post(s, "_state", "5", "_args", args(page), "_tabs", "active", "_resultpage", "1", "_optimize", "Optimize");
        // Optimizing must drop the "Chance of having at least" text.
        assertFalse(optimized, optimized.contains("Chance of having at least"));
        // A retirement age below the current age is rejected even with empty _args, and the form
        // is shown again.
        has(post(s, "_state", "1", "_args", "", "AgeCurrent", "40", "AgeRetire", "35", "AgeOfDeath", "90",
                 "IncomeCurrent", "80000", "_retirincpage", "Next"),
            "invalid number for your retirement age", "name=\"AgeCurrent\"");
    }

    @Test
    public void collegePlanner() throws Exception {
        String s = "/servlet/CollegePlanner";
        String page = post(s);
        page = post(s, "_state", "1", "_args", args(page), "_tabs", "", "yearsUntilCollege", "8", "schoolAnnCost", "0",
                    "schoolAnnCostUser", "20000", "_investpage", "Next");
        // Index 29 is the plan529Limit value and index 35 is otherFundsAmt; both are changed and
        // restored below.
        String[] savings = {"_state", "2", "_args", args(page), "_tabs", "", "fedTaxRatePct", "30", "stateTaxRatePct", "6",
                    "taxAcctAmt", "5000", "taxAcctAnnContrib", "1000", "taxAcctGrowthRatePct", "8", "taxAcctType", "mf",
                    "eduIraAmt", "0", "eduIraAnnContrib", "0", "eduIraGrowthRatePct", "8", "plan529Amt", "10000",
                    "plan529AnnContrib", "2000", "plan529Limit", "127000", "plan529GrowthRatePct", "8",
                    "plan529AcctHolder", "student", "otherFundsAmt", "0", "otherFundsHowReceived", "1", "_resultpage", "See"};
        page = post(s, savings);
        has(page, "cost $127,360", "bring $82,113", "$45,246 short");
        // Under the default 529 limit no overflow note appears.
        assertFalse(page, page.contains("over its limit"));
        page = post(s, "_state", "3", "_args", args(page), "_tabs", "active", "_resultpage", "1", "_showdetails", "Year");
        has(page, "<td>21</td><td>34,206</td>", "<td>-45,246</td>");
        // No unprocessed simpleif template marker may leak into the page.
        assertFalse(page, page.contains("simpleif"));
        savings[29] = "20000";
        // With the 529 limit lowered to 20,000 the excess moves to the taxable account and the
        // shortfall grows.
        has(post(s, savings), "$46,018 short", "over its limit goes into your taxable account");
        savings[29] = "127000";
        savings[35] = "200000";
        // With 200,000 of other funds the savings bring 231,211; less the 127,360 cost that is a
        // 103,851 surplus.
        has(post(s, savings), "bring $231,211", "$103,851 more than you need");
        // More than 18 years until college is rejected, and the field is shown again.
        has(post(s, "_state", "1", "_args", "", "yearsUntilCollege", "20", "schoolAnnCost", "20000", "_investpage", "Next"),
            "should not be greater than 18.", "name=\"yearsUntilCollege\"");
    }
}
