/*
 * Posts to the single-page zentetec tools and checks their formatted results and validation
 * messages. InstantBudget and Prioritize are driven in two rounds: the inputs are scraped from the
 * first response and posted back with chosen changes.
 */
package com.zentetec.servlet.tools;

import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class ToolsTest {

    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    @Test
    public void allowance() throws Exception {
        has(post("/servlet/Allowance", "step", "1", "allowance", "5", "year", "1970", "resultsmode", "3"),
            "would be worth $23.43 today.");
        // Results mode 1 gives a year-by-year table instead of the single sentence of mode 3.
        String page = post("/servlet/Allowance", "step", "1", "allowance", "5", "year", "2000", "resultsmode", "1");
        has(page, "<td>2001</td><td>175.10</td><td>$5.18</td>");
        assertFalse(page, page.contains("simpleif"));
        has(post("/servlet/Allowance", "step", "1", "allowance", "", "year", "1970", "resultsmode", "3"),
            "You didn't specify the allowance.");
    }

    @Test
    public void stockOptions() throws Exception {
        has(post("/servlet/StockOptions", "step", "1", "analysisdate", "1/1/2024", "expirdate", "1/1/2029",
                 "curvalpershare", "50", "apprecrate", "10", "curanndivpershare", "1", "inctaxrate", "35",
                 "capgainstaxrate", "15", "altinvafttaxrate", "5", "numoptions", "1000", "grantpricepershare", "30"),
            "$33,750", "$34,080", "$16,692", "<td>15%</td><td>$53,643</td>");
        // An unparseable expiration date yields a format message, not a calculation.
        has(post("/servlet/StockOptions", "step", "1", "analysisdate", "1/1/2024", "expirdate", "2024-13-45"),
            "You used invalid format for the options expiration date.");
    }

    @Test
    public void instantBudgetAnalyzesWhatItsPageHolds() throws Exception {
        String page = post("/servlet/InstantBudget");
        // The opening form must not include demogrprofile.
        assertFalse(page, page.contains("demogrprofile"));
        page = post("/servlet/InstantBudget", "step", "1", "age", "3", "persons", "2", "earners", "2",
                           "ownrent", "1", "income", "60000", "incperiodicity", "1", "budgperiodicity", "12", "budgtype", "0");
        has(page, "Household income: $60,000 a year.", "Average monthly expenditure");
        // The analysis page must not include templName.
        assertFalse(page, page.contains("name=\"templName\""));
        List<String> fields = new ArrayList<>();
        // Collects every hidden or text input in page order and copies its value back, except that
        // categ1 is set to 500. The repost must then echo 500 in that input.
        Matcher m = Pattern.compile("(?i)<input type=\"?(?:hidden|text)\"? name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) {
            fields.add(m.group(1));
            fields.add(m.group(1).equals("categ1") ? "500" : m.group(2));
        }
        page = post("/servlet/InstantBudget", fields.toArray(new String[0]));
        has(page, "NAME=\"categ1\" VALUE=\"500\"", "<SPAN CLASS=\"tooltext\">10.0</SPAN>");
        // One person cannot have two earners.
        has(post("/servlet/InstantBudget", "step", "1", "age", "3", "persons", "1", "earners", "2", "ownrent", "1",
                 "income", "60000", "incperiodicity", "1", "budgperiodicity", "12", "budgtype", "0"),
            "The number of earners cannot exceed the number of people");
    }

    @Test
    public void collegeCostCalc() throws Exception {
        // These are the same inputs as collsave, whose exact total is 140,414.79; this page shows
        // $140,415 where collsave shows $140,414.
        has(post("/servlet/CollegeCostCalc", "_step", "1", "curAge", "8", "collegeAge", "18", "numCY", "4",
                 "curAnnCost", "20000", "costIncrPct", "5"), "$140,415");
        has(post("/servlet/CollegeCostCalc", "_step", "1", "curAge", "", "collegeAge", "18", "numCY", "4",
                 "curAnnCost", "20000", "costIncrPct", "5"), "You didn't specify  your child's current age.");
    }

    @Test
    public void retirementNeed() throws Exception {
        has(post("/servlet/RetirementNeed", "_step", "1", "curAnnIncome", "60000", "retirIncNeedPct", "80", "age", "40",
                 "retirAge", "65", "deathAge", "90", "projAnnPensionTD", "0", "projSocSecTD", "15000"), "$1,190,610");
        // A life expectancy below the retirement age is rejected.
        has(post("/servlet/RetirementNeed", "_step", "1", "curAnnIncome", "60000", "retirIncNeedPct", "80", "age", "40",
                 "retirAge", "65", "deathAge", "60", "projAnnPensionTD", "0", "projSocSecTD", "15000"),
            "Invalid life expectancy");
    }

    @Test
    public void prioritizeRanksThroughAllPages() throws Exception {
        // Three goals give three pairs. Choosing the lower goal index in every pair makes goal0
        // beat both others and goal1 beat goal2.
        String[] goals = {"Retire early", "Buy a house", "College fund"};
        String page = post("/servlet/Prioritize", "step", "step1", "goal0", goals[0], "goal1", goals[1], "goal2", goals[2]);
        List<String> fields = new ArrayList<>();
        Matcher m = Pattern.compile("(?i)<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (m.find()) { fields.add(m.group(1)); fields.add(m.group(2)); }
        for (int i = 0; i < 3; i++) {
            // Each pair's hidden goalA and goalB hold goal indices; "1" picks goalA and "2" picks
            // goalB.
            int a = Integer.parseInt(value(page, "pair" + i + "goalA")), b = Integer.parseInt(value(page, "pair" + i + "goalB"));
            fields.add("pair" + i + "winner");
            fields.add(a < b ? "1" : "2");
        }
        page = post("/servlet/Prioritize", fields.toArray(new String[0]));
        int r = page.indexOf(goals[0]), h = page.indexOf(goals[1]), c = page.indexOf(goals[2]);
        // The results must list the goals in index order and show a third rank.
        assertTrue(page, page.contains("<B>3.</B>") && r > 0 && r < h && h < c);
        // A single goal cannot be ranked against anything.
        has(post("/servlet/Prioritize", "step", "step1", "goal0", "Retire early"), "Please specify at least two goals.");
    }

    /**
     * Returns the value of the first input with the given name, failing the test if there is none.
     */
    static String value(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(name, m.find());
        return m.group(1);
    }
}
