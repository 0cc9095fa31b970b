package com.zentetec.servlet.tools;

import static org.junit.Assert.assertTrue;

import com.lorlatro.money.WebApp;

import org.junit.Test;

public class AllowanceTest {

    @Test
    public void blankAllowanceServesTheErrorPage() throws Exception {
        String page = WebApp.post("/servlet/Allowance", "step", "1", "allowance", "", "year", "1970", "resultsmode", "3");
        assertTrue(page, page.contains("You didn't specify the allowance."));
    }
}
