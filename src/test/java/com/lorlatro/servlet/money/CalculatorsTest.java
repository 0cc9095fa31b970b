/*
 * Posts form fields to each lorlatro calculator servlet and looks for the expected figures and
 * messages in the returned HTML. Most tests send one complete valid input set and then one with a
 * blank or malformed field to reach the validation message. Retirement reuses one field array,
 * mutating it between posts, so each of those posts depends on the edits above it.
 */
package com.lorlatro.servlet.money;

import static com.lorlatro.money.WebApp.get;
import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CalculatorsTest {

    /**
     * On failure the message shows the missing text together with the whole page.
     */
    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    @Test
    public void deepdebt() throws Exception {
        // Debts of 250 + 100 = 350 against 3000 income is 11.7%, shown as 12%.
        has(post("/servlet/deepdebt", "step", "1", "income", "3000", "age", "2", "amt1", "250", "amt2", "100"),
            "$350", "12%", "Watch it.");
        has(post("/servlet/deepdebt", "step", "1", "income", "", "age", "0"), "you didn't specify your income");
    }

    @Test
    public void moneygrow() throws Exception {
        has(post("/servlet/moneygrow", "step", "1", "presval", "1000", "rate", "5", "payment", "100",
                 "paymperyear", "12", "term", "10", "termunit", "365"), "$17,175.01");
        // At 0% the result is simply 1000 + 100 × 12 × 10 = 13,000.
        has(post("/servlet/moneygrow", "step", "1", "presval", "1000", "rate", "0", "payment", "100",
                 "paymperyear", "12", "term", "10", "termunit", "365"), "$13,000.00");
        has(post("/servlet/moneygrow", "step", "1", "presval", "abc", "rate", "5", "payment", "100",
                 "paymperyear", "12", "term", "10", "termunit", "365"), "invalid number for an initial deposit");
    }

    @Test
    public void auditbait() throws Exception {
        // Both ratios are 20000 / 50000 = 40%, yet they draw different verdicts, so the page must
        // show one of each.
        has(post("/servlet/auditbait", "calced", "1", "scheduleaamt", "20000", "agi", "50000",
                 "schedulecamt", "20000", "schedulecinc", "50000"),
            "Your result 40% (Caution!)", "Your result 40% (No problem)");
        has(post("/servlet/auditbait", "calced", "1", "scheduleaamt", "1.2.3"), "Invalid entry for your Schedule A amount");
    }

    @Test
    public void estateTax() throws Exception {
        // 2,050,000 is the sum of the four asset fields: 1,500,000 + 200,000 + 300,000 + 50,000.
        has(post("/servlet/EstateTax", "calced", "1", "cashAndInvest", "1500000", "annuities", "200000",
                 "retirBenefits", "300000", "persProperty", "50000", "mortgage", "100000", "otherLoans", "20000"),
            "$2,050,000", "$1,725,000", "$311,250");
        has(post("/servlet/EstateTax", "calced", "1", "cashAndInvest", "abc"),
            "Invalid entry for the amount you have in stocks");
    }

    @Test
    public void secondHome() throws Exception {
        // Costs are 12,000 + 3,000 + 800 + 1,200 + 1,000 = 18,000. Interest plus property tax,
        // 12,000 at 28%, saves 3,360, which leaves 14,640.
        has(post("/servlet/SecondHome", "calced", "1", "mortgPaym", "12000", "mortgInt", "9000", "realEstTax", "3000",
                 "insurance", "800", "utilities", "1200", "otherUpkeep", "1000", "fedTaxRatePct", "28"),
            "$18,000", "$3,360", "$14,640");
        has(post("/servlet/SecondHome", "rent", "1", "calced", "1", "rentalIncome", "24000", "mortgPrin", "2000",
                 "mortgInt", "9000", "realEstTax", "3000", "advertising", "500", "insurance", "800", "utilities", "1200",
                 "otherUpkeep", "1000", "purchPrice", "200000", "closCost", "5000", "improvement", "10000",
                 "fedTaxRatePct", "28", "adjGrossInc", "80000"),
            "$7,818", "$682", "$191", "Your rental is a moneymaker.");
        has(post("/servlet/SecondHome", "calced", "1", "fedTaxRatePct", "abc"), "Invalid entry for your federal tax rate");
        // The error page must keep the rent field, so a resubmission stays on the rental form.
        has(post("/servlet/SecondHome", "rent", "1", "calced", "1", "fedTaxRatePct", "abc"),
            "Invalid entry for your federal income tax rate", "name=\"rent\"");
    }

    @Test
    public void collsave() throws Exception {
        // 20,000 grown 5% a year for 10 years is 32,577.89; four rising years sum to 140,414.79,
        // shown truncated as $140,414.
        has(post("/servlet/collsave", "step", "1", "cost", "20000", "years", "4", "saved", "5000", "childage", "8",
                 "collegeage", "18", "costpct", "5", "investpct", "7", "raisepct", "3"), "$140,414", "$5,372</strong> a year");
        has(post("/servlet/collsave", "step", "1", "cost", "", "years", "4"), "you didn't specify current annual cost");
    }

    @Test
    public void loancalc() throws Exception {
        // 200,000 at 0.5% a month over 360 months is a payment of 1,199.10; 360 payments total
        // about 431,676, which is 231,676 over principal. The first month's interest is 1,000.
        has(post("/servlet/loancalc", "step", "1", "principal", "200000", "intrate", "6", "months", "360"),
            "$1,199", "$231,676", "$1,000", "$360,000");
        // The extra rate-change fields lower the monthly figure to $1,083.
        has(post("/servlet/loancalc", "step", "1", "principal", "200000", "intrate", "6", "months", "360",
                 "ratechange1", "0.005", "ratechangeperiod1", "1"), "$1,083");
        has(post("/servlet/loancalc", "step", "1", "principal", "200000", "intrate", "6", "months", ""),
            "you didn't specify the number of monthly payments");
    }

    @Test
    public void returnrate() throws Exception {
        // With no deposits, 10,000 growing to 15,000 between the two dates gives 8.44%. Adding a
        // 1,000 movement in 2022 brings it down to 6.63%.
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "10000", "endamount", "15000", "numdeposits", "0"), "8.44%");
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "10000", "endamount", "15000", "numdeposits", "1", "depositdate1", "1/1/2022",
                 "depositamount1", "1000", "deposittype1", "1"), "6.63%");
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "10000", "endamount", "15000", "numdeposits", "1", "depositdate1", "",
                 "depositamount1", "1000", "deposittype1", "1"),
            "you didn't specify the date when you made the addition/withdrawal number 1");
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "", "endamount", "15000", "numdeposits", "0"), "you didn't specify the starting value");
    }

    /**
     * Builds a Benefits post with every one of the 12 questions answered 4 at weight 2, then
     * appends any extra fields.
     */
    static String[] benefits(String step, String... more) {
        java.util.List<String> f = new java.util.ArrayList<>(java.util.Arrays.asList("step", step, "position", "1"));
        for (int i = 1; i <= 12; i++) java.util.Collections.addAll(f, "question" + i, "4", "weight" + i, "2");
        java.util.Collections.addAll(f, more);
        return f.toArray(new String[0]);
    }

    @Test
    public void benefits() throws Exception {
        // 12 answers × 4 × weight 2 = 96.
        has(post("/servlet/Benefits", benefits("result1")), "Your score is <b>96</b>", "<b>144</b>", "Adequate fit",
            "<OPTION VALUE=\"acme\">Acme Corp");
        String page = post("/servlet/Benefits", benefits("result2", "company", "acme"));
        has(page, "Another employer", "<b>Acme Corp</b>", "<b>114</b>");
        // A non-numeric answer counts as not answering that question.
        has(post("/servlet/Benefits", "step", "result1", "question1", "x"), "You didn't answer question number 1.");
    }

    @Test
    public void retirement() throws Exception {
        has(post("/servlet/Retirement", "step", "1", "AgeCurrent", "40", "AgeRetire", "65", "AgeOfDeath", "90",
                 "IncomeCurrent", "80000", "IncomeRaisePct", "3", "inflationrate", "3", "returnrate", "7",
                 "IncomeDesiredAtRetirementPct", "70", "SocialSecurityBenefit", "20000", "sav2401", "100000",
                 "p401kPercentage", "6", "p401kCompanyPercentage", "3", "sav1IRA", "20000", "sav1IRAannual", "5000",
                 "sav3Othannual", "2000"), "enough money", "$117,251");
        // The indices used below are: 3 current age, 9 income, 11 raise percent, 18 the social
        // security field name and 23 the OptimizationMode value.
        String[] at60 = {"step", "1", "AgeCurrent", "60", "AgeRetire", "65", "AgeOfDeath", "90", "IncomeCurrent", "80000",
                         "IncomeRaisePct", "3", "inflationrate", "3", "returnrate", "7", "IncomeDesiredAtRetirementPct", "70",
                         "SocialSecurityBenefit", "20000", "sav2401", "300000", "OptimizationMode", "1"};
        has(post("/servlet/Retirement", at60), "from $0 to $43,186");
        // Renaming field 18 to SocialSecurityCheck keeps its value of 20000 but sends it under the
        // other name.
        at60[18] = "SocialSecurityCheck";
        at60[23] = "0";
        at60[3] = "40";
        at60[9] = "20000";
        at60[11] = "5";
        has(post("/servlet/Retirement", at60), "$6,782,328");
        // Retiring at once at 65 on 80,000 must run short at 75.
        at60[9] = "80000";
        at60[11] = "3";
        at60[3] = "65";
        has(post("/servlet/Retirement", at60), "run out of money at age <B>75</B>");
        has(post("/servlet/Retirement", "step", "1", "AgeCurrent", "", "AgeRetire", "65", "AgeOfDeath", "90"),
            "You didn't specify your current age.");
        // An empty post shows the blank form with its spouse fields and their defaults.
        has(post("/servlet/Retirement"), "name=\"PensionIncomeSpouse\"", "name=\"SocialSecuritySurvivorPct\" value=\"50\"",
            "name=\"p401kSpousePercentage\" value=\"0\"");
    }

    @Test
    public void rankBrokers() throws Exception {
        String page = post("/servlet/rankBrokers", "calced", "1", "system", "3", "othertools", "1", "easeofuse", "2",
                           "lowprice", "3", "customerservice", "2", "research", "1", "minmoneyrating", "2");
        // The chosen weights must rank Broker Two first, then Three, then One.
        int two = page.indexOf("Broker Two"), three = page.indexOf("Broker Three"), one = page.indexOf("Broker One");
        assertTrue(page, two > 0 && two < three && three < one);
        Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
        assertTrue(page, img.find());
        // Each image the page links to is fetched, and every one must be served as a GIF89a file;
        // a do-while is used because the first match was already found.
        do assertTrue(img.group(1), get(img.group(1)).startsWith("GIF89a")); while (img.find());
        // Sending only one rating falls back to the missing-parameters message.
        has(post("/servlet/rankBrokers", "calced", "1", "system", "3"), "Invalid or missing parameters");
    }
}
