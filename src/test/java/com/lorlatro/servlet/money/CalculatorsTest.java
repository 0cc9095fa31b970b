package com.lorlatro.servlet.money;

import static com.lorlatro.money.WebApp.post;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalculatorsTest {

    static void has(String page, String... texts) {
        for (String t : texts) assertTrue(t + " in " + page, page.contains(t));
    }

    @Test
    public void deepdebt() throws Exception {
        has(post("/servlet/deepdebt", "step", "1", "income", "3000", "age", "2", "amt1", "250", "amt2", "100"),
            "$350", "12%", "Watch it.");
        has(post("/servlet/deepdebt", "step", "1", "income", "", "age", "0"), "you didn't specify your income");
    }

    @Test
    public void moneygrow() throws Exception {
        has(post("/servlet/moneygrow", "step", "1", "presval", "1000", "rate", "5", "payment", "100",
                 "paymperyear", "12", "term", "10", "termunit", "365"), "$17,175.01");
        has(post("/servlet/moneygrow", "step", "1", "presval", "abc", "rate", "5", "payment", "100",
                 "paymperyear", "12", "term", "10", "termunit", "365"), "invalid number for an initial deposit");
    }

    @Test
    public void auditbait() throws Exception {
        has(post("/servlet/auditbait", "calced", "1", "scheduleaamt", "20000", "agi", "50000",
                 "schedulecamt", "20000", "schedulecinc", "50000"),
            "Your result 40% (Caution!)", "Your result 40% (No problem)");
        has(post("/servlet/auditbait", "calced", "1", "scheduleaamt", "1.2.3"), "Invalid entry for your Schedule A amount");
    }

    @Test
    public void estateTax() throws Exception {
        has(post("/servlet/EstateTax", "calced", "1", "cashAndInvest", "1500000", "annuities", "200000",
                 "retirBenefits", "300000", "persProperty", "50000", "mortgage", "100000", "otherLoans", "20000"),
            "$2,050,000", "$1,725,000", "$311,250");
        has(post("/servlet/EstateTax", "calced", "1", "cashAndInvest", "abc"),
            "Invalid entry for the amount you have in stocks");
    }

    @Test
    public void secondHome() throws Exception {
        has(post("/servlet/SecondHome", "calced", "1", "mortgPaym", "12000", "mortgInt", "9000", "realEstTax", "3000",
                 "insurance", "800", "utilities", "1200", "otherUpkeep", "1000", "fedTaxRatePct", "28"),
            "$18,000", "$3,360", "$14,640");
        has(post("/servlet/SecondHome", "rent", "1", "calced", "1", "rentalIncome", "24000", "mortgPrin", "2000",
                 "mortgInt", "9000", "realEstTax", "3000", "advertising", "500", "insurance", "800", "utilities", "1200",
                 "otherUpkeep", "1000", "purchPrice", "200000", "closCost", "5000", "improvement", "10000",
                 "fedTaxRatePct", "28", "adjGrossInc", "80000"),
            "$7,818", "$682", "$191", "Your rental is a moneymaker.");
        has(post("/servlet/SecondHome", "calced", "1", "fedTaxRatePct", "abc"), "Invalid entry for your federal tax rate");
        has(post("/servlet/SecondHome", "rent", "1", "calced", "1", "fedTaxRatePct", "abc"),
            "Invalid entry for your federal income tax rate", "name=\"rent\"");
    }

    @Test
    public void collsave() throws Exception {
        has(post("/servlet/collsave", "step", "1", "cost", "20000", "years", "4", "saved", "5000", "childage", "8",
                 "collegeage", "18", "costpct", "5", "investpct", "7", "raisepct", "3"), "$140,414", "$5,372</strong> a year");
        has(post("/servlet/collsave", "step", "1", "cost", "", "years", "4"), "you didn't specify current annual cost");
    }

    @Test
    public void loancalc() throws Exception {
        has(post("/servlet/loancalc", "step", "1", "principal", "200000", "intrate", "6", "months", "360"),
            "$1,199", "$231,676", "$1,000", "$360,000");
        has(post("/servlet/loancalc", "step", "1", "principal", "200000", "intrate", "6", "months", ""),
            "you didn't specify the number of monthly payments");
    }

    @Test
    public void returnrate() throws Exception {
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "10000", "endamount", "15000", "numdeposits", "0"), "8.44%");
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "10000", "endamount", "15000", "numdeposits", "1", "depositdate1", "1/1/2022",
                 "depositamount1", "1000", "deposittype1", "1"), "6.63%");
        has(post("/servlet/returnrate", "step", "calced", "startdate", "1/1/2020", "enddate", "1/1/2025",
                 "startamount", "", "endamount", "15000", "numdeposits", "0"), "you didn't specify the starting value");
    }
}
