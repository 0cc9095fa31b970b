/*
 * Calls the calculator classes directly, without the server. It covers annuity totals and
 * years-to-goal, including zero interest and zero payment, and the stock comparison built through
 * its chain of setters. It also covers a holiday budget category's total and share, and ParseUtils
 * template substitution and query parsing.
 */
package com.lorlatro.money.calculators;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Properties;

import org.junit.Test;

/** Calculator library parts that no page reaches. */
public class LibraryTest {

    @Test
    public void annuityTotalReturnAndYearsUntilGoal() throws Exception {
        AnnuityCalculator matched = new AnnuityCalculator(100f, 12f, 12, 1f, 50f);
        matched.calculate();
        assertEquals(1902, matched.getTotalReturn());
        // With the last argument at 0 one year yields 1268, while the matched calculator (last
        // argument 50) reaches 1902 in the same year.
        assertEquals(1.0f, new AnnuityCalculator(100f, 12f, 12, 1f, 0f).calcYearsUntilGoal(1268), 0.001f);
        assertEquals(1.0f, matched.calcYearsUntilGoal(1902), 0.001f);
    }

    @Test
    public void annuityAtZeroInterestAndItsResults() throws Exception {
        // With no interest the return is just 100 times 12 = 1200 a year, so a goal of 2400 takes
        // exactly 2.0 years.
        AnnuityCalculator flat = new AnnuityCalculator(100f, 0f, 12, 1f, 0f);
        flat.calculate();
        assertEquals(1200, flat.getTotalReturn());
        assertEquals(2.0f, flat.calcYearsUntilGoal(2400), 0.001f);
        assertEquals(2.0f, new AnnuityCalc(100f, 0f, 12, 1f, 0f).calcYearsUntilGoal(2400), 0.001f);
        int n = 0;
        // The subclass puts two entries into the inherited elements table, and the loop walks them
        // through Calculator's enumeration. The cap of 3 keeps a miscounting enumeration from
        // looping forever.
        for (Calculator c = new AnnuityCalc(1f, 1f, 1, 1f, 0f) { { elements.put("a", "1"); elements.put("b", "2"); } };
             c.hasMoreElements() && n < 3; c.nextElement()) n++;
        assertEquals(2, n);
    }

    @Test(expected = CalculatorException.class)
    public void annuityWithoutPaymentNeverReachesAGoal() throws Exception {
        // With a payment of 0 no goal is reachable, and the calculator must throw rather than
        // return a value.
        new AnnuityCalculator(0f, 12f, 12, 1f, 0f).calcYearsUntilGoal(1000);
    }

    @Test
    public void stockCompareFinalValueAfterTax() {
        // Each no-argument setter derives its value from the ones set before it, so the order
        // matters. 1000 in stock growing 10% for 2 years is 1210; the 210 gain taxed at 0.2 costs
        // 42, leaving 1168.
        StockCompareCalculator c = new StockCompareCalculator();
        c.setStockPrice(10f);
        c.setShares(100f);
        c.setStockValue();
        c.setHoldYears(2f);
        c.setAnnRateReturn(10f);
        c.setInvestMultiplier();
        c.setEstimFutValue();
        c.setAmountPaid(1000f);
        c.setCapGain();
        c.setTax(0.2f);
        c.setFinalValue();
        assertEquals(1210f, c.getEstimFutValue(), 0.001f);
        assertEquals(1168f, c.getFinalValue(), 0.001f);
    }

    @Test
    public void holidayItemTotalsItsOwnFieldsOnly() {
        // Only gifts0 and gifts1 count, 100 + 50 = 150. The blank gifts2, the giftsn0 name field,
        // the bare "gifts" key and the other category's food0 are ignored. 150 of a 600 budget is
        // 25%.
        Hashtable query = new Hashtable();
        query.put("gifts0", "100");
        query.put("gifts1", "50");
        query.put("gifts2", "");
        query.put("giftsn0", "Mom");
        query.put("gifts", "x");
        query.put("food0", "70");
        HolidayItem item = new HolidayItem("gifts", query);
        item.calculateTotal();
        item.setBudgetTotal(600f);
        assertEquals(150f, item.total, 0f);
        assertEquals(25f, item.getPercentage(), 0f);
    }

    @Test
    public void parseUtilsInsertsTokens() throws Exception {
        assertEquals("Hi Jane, bye", ParseUtils.insertInTemplate("name", "[]", "Jane", "Hi [name], bye"));
        Properties p = new Properties();
        p.put("a", "1");
        p.put("b", "2");
        // The known tokens {a} and {b} are replaced, while the unknown {c} is left as its bare
        // name without delimiters.
        assertEquals("x1y2zc", ParseUtils.insertInTemplate(p, "{}", "x{a}y{b}z{c}"));
        // A field with no '=' maps to an empty string rather than being absent.
        assertEquals("", ParseUtils.queryStringToHashtable("a=1&flag").get("flag"));
    }
}
