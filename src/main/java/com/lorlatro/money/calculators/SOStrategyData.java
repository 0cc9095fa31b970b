package com.lorlatro.money.calculators;

import java.util.Date;

    /**
     * Represents one of the stock option exercise strategies.
     * 
     */
public class SOStrategyData {
    /**
     * StockOptionsCalc.calculate fills these fields. Taxes, tax basis and costs are stored as
     * negative numbers, so profits are plain sums. Deferred exercise and exercise-and-sell leave
     * the sale-side and cost fields at zero.
     */
    public Date exDate; // date of exercise (option cashing)
    public Date saleDate; // sale of exercised options stock
    public double shFMVAtEx; // stock fair market value at the date of exercise
    public double totalFMVAtEx; // total stock FMV at the date of exercise
    public double incomeAtEx; // total income at exercise date 
    public double taxDueAtEx; // tax due at exercise date 
    public double shFMVAtSale; // stock fair market value at the date of sale
    public double grossProceeds; // total gross proceeds at the date of sale
    public double taxBasis; // tax basis at the date of sale
    public double taxableIncome; // total income at sale date 
    public double taxDueAtSale; // tax due at sale date 
    public double netProceeds; // total net proceeds at sale date
    public double costOfPayingGrantPrice; // cost of paying the grant price from ex to sale
    public double costOfPayingTaxAtEx; // cost of paying the tax due at ex from ex to sale
    public double totalCostOfEx; // total cost of paying grant price and ex tax
    public double divFromExToSale; // dividend profit from ex to sale dates
    public double aftTaxEarnNetProceeds; // after-tax earnings on net proceeds at sale dates
    public double aftTaxProfit; // total after-tax profit at sale date
}
